/*
 * Implements StaticResourceService by handing each call to one of four collaborators: tree data to
 * TreeNodeService, bill item, page and row data to BillItemStaticInfo, header data to
 * ColHeaderHyper, and the row data file to the injected AiService. The save methods for headers,
 * bill items and tree nodes catch any exception and print its stack trace. Callers therefore never
 * see a failure, and some files may already be written when a later one fails. Only the plain con
 * header lookup is exposed here, not the per-user or merged variants.
 */
package com.gardevik.etender.evaluation.staticSourceData;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.preTender.service.AiService;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/*
静态数据服务转接口
对外提供服务
 */
@Service
public class StaticResourceServiceImp implements StaticResourceService {
    /**
     * These public fields are set once by the constructor and never reassigned in this class.
     */
    public TreeNodeService treeNodeService;
    public BillItemStaticInfo billItemStaticInfo;
    public ColHeaderHyper colHeaderHyper;
    public AiService contractorAiService;
    public StaticResourceServiceImp(AiService contractorAiService,TreeNodeService treeNodeService, BillItemStaticInfo billItemStaticInfo, ColHeaderHyper colHeaderHyper) {
        this.treeNodeService = treeNodeService;
        this.billItemStaticInfo = billItemStaticInfo;
        this.colHeaderHyper = colHeaderHyper;
        this.contractorAiService =contractorAiService;
    }

    @Override
    public Resource loadTreeNode(int projectId) {
        return   treeNodeService.loadFile(projectId);
    }

    @Override
    public TenderProjectPageIndex.ColTypeMap getColData(int projectId) {
        // Returns the handle's own combined column data, not a merge of the three header sets.
        return colHeaderHyper.getColData(projectId);
    }

    @Override
    public void saveHeadersFile(int projectId, TenderProjectPageIndex.EvaluationHeadersColType headersColType) {
        try {
            // Headers are written base, pte, con; if one fails, the earlier files stay written and
            // nothing is reported to the caller.
            colHeaderHyper.storageStaticDataFile(projectId, headersColType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public TenderProjectPageIndex.ColTypeMap getBaseColData(int projectId) {
        return colHeaderHyper.getBaseColData(projectId);
    }

    @Override
    public Resource loadBaseHeaderFile(int projectId) {
        return colHeaderHyper.loadBaseHeaderFile(projectId);
    }

    @Override
    public TenderProjectPageIndex.ColTypeMap getPteColData(int projectId) {
        return colHeaderHyper.getPteColData(projectId);
    }

    @Override
    public Resource loadPteHeaderFile(int projectId) {
        return colHeaderHyper.loadPteHeaderFile(projectId);
    }

    @Override
    public TenderProjectPageIndex.ColTypeMap getConColData(int projectId) {
        return colHeaderHyper.getConColData(projectId);
    }

    @Override
    public Resource loadConHeaderFile(int projectId) {
        return colHeaderHyper.loadConHeaderFile(projectId);
    }

    @Override
    public TenderProjectPageIndex.ElementTree getTreeNode(int projectId) {
        return treeNodeService.loadTreeData(projectId);
    }

    @Override
    public Resource loadBaseRowData(int projectId) {
        return billItemStaticInfo.loadBaseRowData(projectId);
    }

    @Override
    public Resource loadBillItemStaticFile(int projectId) {
        return billItemStaticInfo.loadFileConent(projectId);
    }

    @Override
    public Resource loadBillItemStaticRelation(int projectId) {
        return billItemStaticInfo.loadFileRelation(projectId);
    }

    @Override
    public void saveBillItemStaticFile(ProjectFileUtil.EvaluationFileBeanCache cache) {
        try {
            // If the content write fails, the relation file is not written, and the caller still
            // returns normally.
            billItemStaticInfo.saveStaticBillItem(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveTreeNode(TenderProjectPageIndex.ElementTree elementTree, int projectId) {
        try {
            treeNodeService.storageFile(projectId, elementTree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void storeBaseRowData(int projectId, String fileName) {
        // Unlike the save methods, this has no catch, so any unchecked exception from the file
        // handle reaches the caller.
        billItemStaticInfo.storeBaseRowData(projectId, fileName);
    }

    @Override
    public TenderProjectPageIndex.PageDataMap loadPageData(int projectId) {
        return billItemStaticInfo.loadPageData(projectId);
    }

    @Override
    public Resource loadAiRowDataFile(int projectId) {
        return contractorAiService.loadFile(projectId);
    }
}
