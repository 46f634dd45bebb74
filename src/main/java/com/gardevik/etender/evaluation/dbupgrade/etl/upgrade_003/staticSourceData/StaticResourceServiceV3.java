package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3.EvaluationFileBeanCache;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.EvaluationHeadersColType;

import org.springframework.core.io.Resource;

/**
 * Saves and loads per-project static files for the evaluation upgrade: header parts, bill item
 * static data, the element tree and base row data. No method declares a checked exception.
 */
public interface StaticResourceServiceV3 {

    /**
     * 填充，并存储表头
     * @param projectId 工程
     * @param headersColType: 表头
     */
    void saveHeadersFile(int projectId, EvaluationHeadersColType headersColType);

    /**
     * 加载静动态列表表头
     * @param projectId 工程
     */
	Resource loadBaseHeaderFile(int projectId);

    /**
     * 存储标书树节点
     * @param elementTree: 标书树根节点
     * @param projectId 工程
     */
    void saveTreeNode(ElementTree elementTree, int projectId);

    /**
     * 存储标书静态数据
     * @param cache: 标书静态数据
     */
    void saveBillItemStaticFile(EvaluationFileBeanCache cache);

    /**
     * 存储原第一页的静动态列
     * @param fileName 文件路径
     * @param projectId 工程
     */
    void storeBaseRowData(int projectId, String fileName);
}
