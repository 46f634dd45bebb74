/*
 * Starts a major-rate calculation task from its parameters and returns the major-rate data
 * computed for a project.
 */
package com.gardevik.etender.evaluation.major_rate.service;

import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.major_rate.service.imp.MajorRateServiceImp;

import java.util.List;

public interface MajorRateClcService {


    void startClcTask(MajorRateServiceImp.MajorRateParms parms);


    List<MajorRate> getMajorRateData(int projectId);

}
