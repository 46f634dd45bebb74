/*
 * Reads cached files by key, by project id, or by submission login details, and evicts a project's
 * cached sub-project file. It also loads tender spreadsheet data as a JSON array.
 */
package com.gardevik.etender.consultants_quoted.service.i;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.dto.FileCache;

public interface FileCacheService {

    FileCache getSubProjectFileFromCache(String fileKey);

    FileCache getSubmissionFileFromCache(int projectId, String companyName, String name, String phone, String password);

    FileCache getPdfFileFromCache(int projectId);

    void removeSubProjectFileFromCache(int queryProjectId);

    JSONArray loadTenderExcelData(int projectId) throws Exception;
}
