/*
 * Fills the PriceCalculationTemplateV3 hooks for the contractor column indexed "pte".
 * saveCalculationObject turns each page row's values under that index into BaseBillPriceV3 entries
 * while stripping that data from the rows. It then saves any pteRecords and hands the tree to
 * AiServiceV3 to build and store the AI rows. saveCalculationDataFile writes the computed bill
 * item as the "pteBillPrice" file, together with a timestamp identifier that is also stored on the
 * project, and loadFile reads that file back.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao.Project_v3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.PriceCalculationTemplateV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPriceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3.EvaluationFileBeanCache;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.Project_v3;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class PreTenderPriceServiceV3 extends PriceCalculationTemplateV3 {

    private final StaticFileHandleV3 staticFileHandleV3;
    private final Project_v3Dao projectDaoV3;
    private final AiServiceV3 contractorAiServiceV3;
    private final BaseBillRecordServiceV3 baseBillRecordServiceV3;

    public PreTenderPriceServiceV3(StaticFileHandleV3 staticFileHandleV3, Project_v3Dao projectDaoV3, AiServiceV3 contractorAiServiceV3, BaseBillRecordServiceV3 baseBillRecordServiceV3) {
        this.staticFileHandleV3 = staticFileHandleV3;
        this.projectDaoV3 = projectDaoV3;
        this.contractorAiServiceV3 = contractorAiServiceV3;
        this.baseBillRecordServiceV3 = baseBillRecordServiceV3;
    }


    /**
     * ai data
     *
     * @param elementTree
     * @param projectV3
     * @param baseBillPricecCalculationV3
     */
    private void genAndSaveAiDatas(ElementTree elementTree, Project_v3 projectV3, BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        contractorAiServiceV3.genAndSaveAiDatas(elementTree, projectV3, baseBillPricecCalculationV3);
    }

    @Override
    public ContractorV3 initUserInfo(EvaluationFileBeanCache cache) {
        // The same contractor, with index "pte" and empty strings elsewhere, is returned whatever
        // the cache holds.
        return new ContractorV3("pte", "pte", "", "", "","");
    }

    @Override
    public void saveCalculationObject(EvaluationFileBeanCache cache, BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        ElementTree elementTree = cache.elementTree;
        Project_v3 projectV3 = cache.projectV3;

        // Runs first. It strips values and codes from the page rows, so the steps after it see the
        // cleared rows.
        savePteRowDatas(baseBillPricecCalculationV3);

        // Skips the DAO call when there are no records.
        if (!baseBillPricecCalculationV3.pteRecords.isEmpty())
            baseBillRecordServiceV3.save(baseBillPricecCalculationV3.pteRecords);

        //ai data handler
        genAndSaveAiDatas(elementTree, projectV3, baseBillPricecCalculationV3);
    }

    /**
     * convert and handler pte's pageDatas
     *
     * @param baseBillPricecCalculationV3
     */
    public void savePteRowDatas(BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        // The contractor index used as the key into each row's rowData map.
        String userIndex = baseBillPricecCalculationV3.userColumns.index;
        baseBillPricecCalculationV3.pageDataMap.pageDatas.values().forEach(pageData -> {
            pageData.pageDatas.forEach(value -> {

                BaseBillPriceV3 billPrice = new BaseBillPriceV3();

                // Rows with no map under this index are left untouched and produce no price entry.
                if (null != value.rowData.get(userIndex)) {

                    Map<String, Object> rowMap = (Map<String, Object>) value.rowData.get(userIndex);

                    // Amount, rate and breakdown come from the "adjustnetamount",
                    // "adjustnetrateexp" and "adjustbreakdown" keys of the contractor's row map.
                    billPrice.setAmount(rowMap.get("adjustnetamount"));
                    billPrice.setRate(rowMap.get("adjustnetrateexp"));

                    billPrice.setExtendsValue(value.rowData, userIndex);
                    billPrice.setUnitsExtendsValue(value.rowData, userIndex, value.reportitemtype);
                    billPrice.setBreakdown((List) rowMap.get("adjustbreakdown"));

                    billPrice.setElementCode(value.elementCode);
                    billPrice.setTradeCode(value.tradeCode);

                    billPrice.setId(value.id);

                    baseBillPricecCalculationV3.baseBillPriceV3s.add(billPrice);

                    // Must run after the copies above, because it nulls the elementCode and
                    // tradeCode that were just read.
                    clearData(value, userIndex);
                }
            });
        });
    }


    /**
     * Always nulls the row's codes and description. The contractor's rowData entry is removed
     * except on rows whose reportitemtype is 24 or 26, which keep it.
     */
    public void clearData(PageTreeData value, String userIndex) {
        value.elementCode = null;
        value.tradeCode = null;
        value.description=null;
        if (value.reportitemtype != 26 && value.reportitemtype != 24)
            value.rowData.remove(userIndex);
    }

    /**
     * Reads the file that saveCalculationDataFile writes under the same "pteBillPrice" key.
     */
    public Resource loadFile(int projectId) {
        return staticFileHandleV3.loadFile(projectId, "pteBillPrice");
    }

    @Override
    public void saveCalculationDataFile(EvaluationFileBeanCache cache, Object billItem) {
        try {

            JSONObject pteObject = new JSONObject();
            Project_v3 projectV3 = cache.projectV3;
            // The current time in milliseconds becomes both the project's pteInfo and the file's
            // "updateIdentify", so the stored file matches the project save that follows.
            projectV3.setPteInfo(String.valueOf(System.currentTimeMillis()));
            pteObject.put("updateIdentify", projectV3.pteInfo);
            pteObject.put("ptePrice", billItem);
            staticFileHandleV3.storageFile(projectV3.getId(), pteObject, "pteBillPrice");
            // The project is saved only after the file is stored, so a storage failure skips the
            // save. Any exception is rethrown wrapped in a RuntimeException.
            projectDaoV3.save(projectV3);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
