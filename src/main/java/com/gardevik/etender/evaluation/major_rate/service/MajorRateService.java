package com.gardevik.etender.evaluation.major_rate.service;

import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.major_rate.service.imp.MajorRateServiceImp;

import java.util.List;

/**
 * Groups major rates from calculation parameters and returns the major-rate data found for a
 * project.
 */
public interface MajorRateService {

    void doGroupMajorRate(MajorRateServiceImp.MajorRateParms parms);

    List<MajorRate> findMajorRateData(int projectId);

}
