/*
 * Pairs a BillMark configuration with an int id in public fields.
 */
package com.gardevik.etender.evaluation.web.rest.vm;

import com.gardevik.etender.evaluation.domain.BillMark;

public class EvaluationConfigVM {
    public BillMark config;
    public int id;
}
