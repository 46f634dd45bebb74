/*
 * Carries a single bidder name in the public contractorName field.
 */
package com.gardevik.etender.evaluation.web.rest.vm;

public class ContractorNameVM {
    /**
     * 投标单位名称
     */
    public String contractorName;
}
