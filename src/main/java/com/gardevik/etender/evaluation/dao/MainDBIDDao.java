/*
 * Counter store bound to the main JSON database at the requested history version. ProjectDao takes
 * project ids from it.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class MainDBIDDao extends IDBaseDao{

	public MainDBIDDao(JsonDBService jsonDBService) {
		super(jsonDBService);
	}

	@Override
	protected JsonDBTemplate getJsonDBTemplate(int historyVersion) {
		return jsonDBService.getMainJsonDBTemplate(historyVersion);
	}

}
