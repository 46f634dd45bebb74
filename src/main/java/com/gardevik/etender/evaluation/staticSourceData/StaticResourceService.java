/*
 * Contract for saving and loading a project's static evaluation data: the element tree, bill item
 * content and relation, base, pte and con header definitions, page data, base row data and a row
 * data file. Every method is keyed by project id. Methods returning Resource give back the stored
 * file unparsed, while those returning ColTypeMap, ElementTree or PageDataMap give parsed objects.
 */
package com.gardevik.etender.evaluation.staticSourceData;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;

import org.springframework.core.io.Resource;

public interface StaticResourceService {
    Resource loadTreeNode(int projectId);

    Resource loadBillItemStaticFile(int projectId);

    void saveHeadersFile(int projectId, TenderProjectPageIndex.EvaluationHeadersColType headersColType);

    TenderProjectPageIndex.ColTypeMap getBaseColData(int projectId);

    Resource loadBaseHeaderFile(int projectId);

    TenderProjectPageIndex.ColTypeMap getPteColData(int projectId);

    Resource loadPteHeaderFile(int projectId);

    TenderProjectPageIndex.ColTypeMap getConColData(int projectId);

    Resource loadConHeaderFile(int projectId);

    void saveTreeNode(TenderProjectPageIndex.ElementTree elementTree, int projectId);

    void saveBillItemStaticFile(ProjectFileUtil.EvaluationFileBeanCache cache);

    TenderProjectPageIndex.ElementTree getTreeNode(int projectId);

    TenderProjectPageIndex.PageDataMap loadPageData(int projectId);

    TenderProjectPageIndex.ColTypeMap getColData(int projectId);

    Resource loadBillItemStaticRelation(int projectId);

    /**
     * fileName is passed through to the file handle.
     */
    void storeBaseRowData(int projectId, String fileName);

    Resource loadBaseRowData(int projectId);

    Resource loadAiRowDataFile(int projectId);
}
