/*
 * Implements StaticResourceServiceV3 by forwarding each call to ColHeaderHyperV3,
 * BillItemStaticInfoV3 or TreeNodeServiceV3. The three save methods catch every Exception, print
 * its stack trace and return normally, so a caller cannot tell a failed write from a successful
 * one.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.AiServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3.EvaluationFileBeanCache;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.EvaluationHeadersColType;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class StaticResourceServiceV3Imp  implements StaticResourceServiceV3{
    public TreeNodeServiceV3 treeNodeServiceV3;
    public BillItemStaticInfoV3 billItemStaticInfoV3;
    public ColHeaderHyperV3 colHeaderHyperV3;
    public AiServiceV3 contractorAiServiceV3;

    public StaticResourceServiceV3Imp(AiServiceV3 contractorAiServiceV3, TreeNodeServiceV3 treeNodeServiceV3
                                    , BillItemStaticInfoV3 billItemStaticInfoV3
                                    , ColHeaderHyperV3 colHeaderHyperV3) {
        this.treeNodeServiceV3 = treeNodeServiceV3;
        this.billItemStaticInfoV3 = billItemStaticInfoV3;
        this.colHeaderHyperV3 = colHeaderHyperV3;
        this.contractorAiServiceV3 = contractorAiServiceV3;
    }

    /**
     * Header files are written in the order base, pte, con; if one write throws, the later ones
     * are skipped and the error is only printed.
     */
    @Override
    public void saveHeadersFile(int projectId, EvaluationHeadersColType headersColType){
        try {
            colHeaderHyperV3.storageStaticDataFile(projectId,headersColType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载静动态列表表头
     * @param projectId 工程
     */
	@Override
	public Resource loadBaseHeaderFile(int projectId) {
		return colHeaderHyperV3.loadBaseHeaderFile(projectId);
	}

    /**
     * The content file is written before the relation file, so if the content write throws, the
     * relation file is not written and the error is only printed.
     */
    @Override
    public void saveBillItemStaticFile(EvaluationFileBeanCache cache) {
        try {
            billItemStaticInfoV3.saveStaticBillItem(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveTreeNode(ElementTree elementTree, int projectId) {
        try {
            treeNodeServiceV3.storageFile(projectId,elementTree);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the save methods, this call has no try block: BillItemStaticInfoV3.storeBaseRowData
     * declares no checked exception, and runtime exceptions reach the caller.
     */
    @Override
    public void storeBaseRowData(int projectId, String fileName) {
        billItemStaticInfoV3.storeBaseRowData(projectId, fileName);
    }
}
