/*
 * Implements the log service as direct calls to LogMapper. Saving goes to its insertOrUpdate, and
 * reading returns its description for the given log.
 */
package com.gardevik.etender.contractor_evaluation.service.imp;

import com.gardevik.etender.contractor_evaluation.service.i.LogService;
import com.gardevik.etender.dao.LogMapper;
import com.gardevik.etender.domain.Log;

import org.springframework.stereotype.Service;

@Service
public class LogServiceImp implements LogService {

    private LogMapper logMapper;

    public LogServiceImp(LogMapper logMapper) {
        this.logMapper = logMapper;
    }

    @Override
    public int insertOrUpdate(Log log) {
        // The mapper's int is passed back unchanged; LogController treats a value above zero as
        // success.
        return logMapper.insertOrUpdate(log);
    }

    @Override
    public String getLogInfo(Log log) {
        return logMapper.getDescription(log);
    }
}
