/*
 * Supplies the contractor-side steps of the shared price-calculation template: it builds the
 * current user's ContractorV3 from cached project info, turns each page row's user column into a
 * BaseBillPriceV3, saves the user's bill records, and stores, loads or deletes the contractor bill
 * price file. saveCalculationObject changes the page data in place. Ordinary rows lose their
 * description and the user's column, and flag "31" rows are dropped from their page. The price
 * file is read and written under the "contractorBillPrice" name through StaticFileHandleV3.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.PriceCalculationTemplateV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.ProjectMutiContractorDTOV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPriceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ContractorPriceServiceV3 extends PriceCalculationTemplateV3 {

    private final ContractorOthersServiceV3 contractorOthersServiceV3;

    private final StaticFileHandleV3 staticFileHandleV3;

    private final ContractorRecordServiceV3 contractorRecordServiceV3;

    public ContractorPriceServiceV3(StaticFileHandleV3 staticFileHandleV3,
                                    ContractorOthersServiceV3 contractorOthersServiceV3,
                                    ContractorRecordServiceV3 contractorRecordServiceV3) {
        this.staticFileHandleV3 = staticFileHandleV3;
        this.contractorOthersServiceV3 = contractorOthersServiceV3;
        this.contractorRecordServiceV3 = contractorRecordServiceV3;
    }

    @Override
    public ContractorV3 initUserInfo(EvaluationCacheV3.EvaluationFileBeanCache cache) {
        // The user name fills both the second and the last constructor arguments, and the fifth is
        // an empty string.
        String indexShowName = "(user)";
        return new ContractorV3(indexShowName, cache.tenderProjectInfo.userName, cache.tenderProjectInfo.userId,
                cache.tenderProjectInfo.companyName, "", cache.tenderProjectInfo.userName);
    }

    @Override
    public void saveCalculationObject(EvaluationCacheV3.EvaluationFileBeanCache cache, BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        // Rows are converted first, so the page data is already stripped by the time the records
        // are saved.
        saveBaseRowDatas(baseBillPricecCalculationV3);

        if (!baseBillPricecCalculationV3.userRecords.isEmpty()) {
            // The database name is built as projectId + "/1 round", for example "42/1 round" for
            // project 42, whatever round the cache holds. The switch is thread-local and happens
            // only when there are records; otherwise the save is skipped and the thread's current
            // database is left as it was.
            JsonDBThreadLocal.switchDb(cache.projectId + "/" + 1 + " round");
            contractorRecordServiceV3.save(baseBillPricecCalculationV3.userRecords);
        }
    }

    /**
     * Walks every page and sorts each row by its "flag" value. Flag "3" rows go to headingOthers,
     * flag "31" rows are collected for removal, and all other rows may yield a price and are then
     * stripped. Prices are appended to baseBillPriceV3s in page and row order.
     */
    private void saveBaseRowDatas(BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        String userIndex = baseBillPricecCalculationV3.userColumns.index;
        baseBillPricecCalculationV3.pageDataMap.pageDatas.values()
                .forEach(pageData -> {
                    // Flag "31" rows are removed only after the walk, so the page's row collection
                    // is not changed while forEach is iterating over it.
                    List<TenderProjectPageIndexV3.PageTreeData> currentPageTreeData = Lists.newArrayList();

                    pageData.pageDatas.forEach(value -> {
                                BaseBillPriceV3 billPrice = new BaseBillPriceV3();
                                // A missing flag becomes "", so the equals checks below cannot
                                // throw on null.
                                String flag = null != value.rowData.get("flag") ? value.rowData.get("flag").toString() : "";

                                // Heading rows return early, so they keep their description and
                                // the user's column.
                                if (flag.equals("3")) {
                                    contractorOthersServiceV3.headingOthers(baseBillPricecCalculationV3, value.id, billPrice);
                                    return;
                                }

                                if (flag.equals("31")) {
                                    currentPageTreeData.add(value);
                                    return;
                                }

                                value.description = null;

                                // A row with no entry under the user's column yields no price, but
                                // it still has its description cleared and the key removed.
                                if (null != value.rowData.get(userIndex)) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> rowMap = (Map<String, Object>) value.rowData.get(userIndex);
                                    billPrice.setAmount(rowMap.get("adjustnetamount"));
                                    billPrice.setRate(rowMap.get("adjustnetrateexp"));
                                    billPrice.setExtendsValue(value.rowData, userIndex);
                                    billPrice.setUnitsExtendsValue(value.rowData, userIndex, value.reportitemtype);
                                    // The adjusted breakdown is cast without a check; a value that
                                    // is not a List throws ClassCastException here.
                                    billPrice.setBreakdown((List) rowMap.get("adjustbreakdown"));
                                    billPrice.setId(value.id);
                                    billPrice.setQuoted(rowMap.get("quoted"));

                                    baseBillPricecCalculationV3.baseBillPriceV3s.add(billPrice);
                                }

                                // The user's column is removed whether or not a price was built
                                // from it.
                                value.rowData.remove(userIndex);
                            }
                    );

                    if (!CollectionUtils.isEmpty(currentPageTreeData) && !currentPageTreeData.isEmpty()) {
                        currentPageTreeData.forEach(currentPageData -> pageData.pageDatas.remove(currentPageData));
                    }
                });
    }

    /**
     * Reads back the file written by saveCalculationDataFile under the same "contractorBillPrice"
     * name.
     */
    public Resource loadConPriceFile(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3) {
        return staticFileHandleV3.loadMutiFile(projectMutiContractorDTOV3, "contractorBillPrice");
    }

    /**
     * An IOException is printed and swallowed, so callers cannot tell whether the deletion
     * succeeded.
     */
    public void deleteConPriceFile(ProjectMutiContractorDTOV3 projectMutiContractorDTOV3) {
        try {
            staticFileHandleV3.removeMutiConFile(projectMutiContractorDTOV3);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveCalculationDataFile(EvaluationCacheV3.EvaluationFileBeanCache cache, Object billItem) {
        try {
            // The tender user's email is passed as both the third and the fourth arguments,
            // alongside the project id and the cache's round id.
            ProjectMutiContractorDTOV3 projectMutiContractorDTOV3 = new ProjectMutiContractorDTOV3(
                    cache.projectV3.getId(), cache.mutiRoundsId,
                    cache.tenderProjectInfo.email, cache.tenderProjectInfo.email
            );

            staticFileHandleV3.storageConFile(projectMutiContractorDTOV3, billItem, "contractorBillPrice");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to store contractor price file", e);
        }
    }
}
