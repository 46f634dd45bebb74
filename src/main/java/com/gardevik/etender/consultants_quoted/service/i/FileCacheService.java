package com.gardevik.etender.consultants_quoted.service.i;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.dto.FileCache;

public interface FileCacheService {

    FileCache getSubProjectFileFromCache(String fileKey);

    FileCache getSubmissionFileFromCache(int qPID, String supplierEmail, String fileType, String encryption, String suffix);

    FileCache getPdfFileFromCache(int qPID);

    void removeSubProjectFileFromCache(int queryProjectId);

    JSONArray loadTenderExcelData(int userId) throws Exception;
}
