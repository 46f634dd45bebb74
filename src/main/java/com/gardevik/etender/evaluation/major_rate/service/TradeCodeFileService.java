package com.gardevik.etender.evaluation.major_rate.service;

import com.gardevik.etender.evaluation.major_rate.dto.TradeCodeDto;

import java.util.List;

/**
 * Per-project storage for trade code DTOs, with an existence check, a save and a read of all.
 */
public interface TradeCodeFileService {
    
    boolean exists(int projectId);

    boolean save(int projectId, List<TradeCodeDto> tradeCodes);

    List<TradeCodeDto> findAll(int projectId);

}
