/*
 * Declares per-project access to a cached project file, its removal from the cache, and loading of
 * evaluation export data as JSON for a tree index and sub-project.
 */
package com.gardevik.etender.contractor_evaluation.service.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dto.FileCache;

public interface FileCacheService {
    FileCache getProjectFileFromCache(int projectId);

    void removeProjectFileFromCache(int projectId);

    JSONObject loadExportDataForEvaluation(int projectId, String treeIndexId, int subProjectId);
}
