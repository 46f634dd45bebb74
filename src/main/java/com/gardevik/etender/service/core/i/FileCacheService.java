package com.gardevik.etender.service.core.i;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.service.core.dto.ExcelExportType;
import com.gardevik.etender.service.core.dto.FileCache;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * 项目文件服务接口
 */
public interface FileCacheService {

    /**
     * 通过cache机制获取文件缓存对象
     *
     * @param projectId 项目ID
     * @return 文件缓存对象
     */
    FileCache getProjectFileFromCache(int projectId);

    /**
     * 清除工程ID缓存
     *
     * @param projectId 工程ID
     */
    void removeProjectFileFromCache(int projectId);

    /**
     * 清除所有缓存
     *
     * @param projectId 包括子标段
     */
    void removeAllProjectFileFromCache(int projectId);


    /**
     * <pre>
     *     清除所有缓存。包括子标段信息的所有相关数据都要清除
     * </pre>
     *
     * @param subProjectId 标段ID
     */
    void removeAllProjectFileFromCacheBySubProjectId(int subProjectId);

    /**
     * 清除子工程ID缓存
     *
     * @param subProjectId 子工程ID
     */
    void removeSubProjectFileFromCache(int subProjectId);

    /**
     * 快速读取QTO文件缓存。
     *
     * @param subProjectId 标段ID
     * @return 文件缓存对象
     */
  FileCache getSubProjectFileFromCache(String subProjectId);

    /**
     * 快速读取整个投标文件缓存。
     *
     * @param subProjectId 标段ID
     * @return 文件缓存对象
     */
  FileCache getSubmissionFileFromCache(int subProjectId, String userId, String supplierId, String type, String version);

    /**
     * 快速读取PDF文件缓存对象。
     *
     * @param subProjectId PDF文件ID
     * @return 文件缓存对象
     */
    FileCache getPdfFileFromCache(int subProjectId);

    /**
     * 完整加载报价清单数据并转换为JSON格式
     *
     * @param subProjectId 标段ID
     * @return 报价清单数据
     */
    JSONArray loadExportDataForQuote(int subProjectId, String supplierId, int viewFlag);

    /**
     * 完整加载评标清单数据并转换为JSON格式
     *
     * @param subProjectId 标段ID
     * @return 评标清单数据
     */
    JSONObject loadExportDataForEvaluation(int subProjectId, String supplierId, int viewFlag);

    /**
     * 加载招标Excel导出数据
     *
     * @param subProjectId 标段ID
     * @param exportType   导出类型
     * @return 导出数据
     */
    JSONArray loadTenderExcelData(int subProjectId, ExcelExportType exportType) throws ExecutionException, IOException;

}
