/*
 * Declares string-keyed lookup of cached sub-project files, their eviction by project id, and
 * loading of quote export data as a JSON array.
 */
package com.gardevik.etender.contractor_quoted.service.i;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.dto.FileCache;

public interface FileCacheService {

    FileCache getSubProjectFileFromCache(String key);

    void removeSubProjectFileFromCache(int projectId);

    JSONArray loadExportDataForQuote(int projectId, String treeIndexId, int subProjectId);
}
