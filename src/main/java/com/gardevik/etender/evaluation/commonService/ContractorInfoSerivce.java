/*
 * Declares an empty public class with no fields or methods.
 */
package com.gardevik.etender.evaluation.commonService;

public class ContractorInfoSerivce {
}
