package com.gardevik.etender.evaluation.major_rate.service;

import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;

import java.util.List;

/**
 * Per-project storage for MajorRate lists: check, save and read all.
 */
public interface MajorRateFileService {

    boolean exists(int projectId);

    boolean save(int projectId, List<MajorRate> majorRates);

    List<MajorRate> findAll(int projectId);

}
