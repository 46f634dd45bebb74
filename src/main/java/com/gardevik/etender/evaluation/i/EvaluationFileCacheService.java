/*
 * Declares access to a project's cached file: fetching it, evicting it, and loading its Excel data
 * as a JSON array, which may fail with an execution or I/O exception.
 */
package com.gardevik.etender.evaluation.i;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.dto.FileCache;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public interface EvaluationFileCacheService {
	public FileCache getProjectFileFromCache(int projectId);

	public void removeProjectFileFromCache(int projectId);

	public JSONArray loadExcelData(int projectId) throws ExecutionException, IOException;
}
