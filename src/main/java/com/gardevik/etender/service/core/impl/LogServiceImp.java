/*
 * Implements LogService as a pass-through to LogMapper. insertOrUpdate returns the mapper's int
 * result unchanged, and getLogInfo returns the description the mapper finds for the given record.
 */
package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.dao.LogMapper;
import com.gardevik.etender.domain.Log;
import com.gardevik.etender.service.core.i.LogService;

import org.springframework.stereotype.Service;

@Service
public class LogServiceImp implements LogService{

	private LogMapper logMapper;
	
	public LogServiceImp(LogMapper logMapper){
		this.logMapper = logMapper;
	}

	@Override
	public int insertOrUpdate(Log record) {
		return this.logMapper.insertOrUpdate(record);
	}

	@Override
	public String getLogInfo(Log record) {
		
		return this.logMapper.getDescription(record);
	}

}
