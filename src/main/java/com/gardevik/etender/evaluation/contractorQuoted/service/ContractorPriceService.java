/*
 * Contractor-side hooks for the shared pricing template. The contractor is built from the cached
 * tender info. After calculation, saveBaseRowDatas turns each page row into a BaseBillPrice read
 * from the user column index and then strips that column from the row. The resulting list is
 * stored as contractorBillPrice.json plus a zip in the contractor's round folder, and
 * loadConPriceFile serves that zip back.
 */
package com.gardevik.etender.evaluation.contractorQuoted.service;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.PriceCalculationTemplate;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPrice;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 投标人价格: 按投标人提交的数据计算每行的价格, 存为轮次下投标人目录里的 contractorBillPrice 文件
 */
@Service
public class ContractorPriceService extends PriceCalculationTemplate {

    public static final String CONTRACTOR_BILL_PRICE = "contractorBillPrice";

    private final StaticFileHandle staticFileHandle;

    private final ContractorOthersService contractorOthersService;

    public ContractorPriceService(StaticFileHandle staticFileHandle, ContractorOthersService contractorOthersService) {
        this.staticFileHandle = staticFileHandle;
        this.contractorOthersService = contractorOthersService;
    }

    @Override
    public Contractor initUserInfo(ProjectFileUtil.EvaluationFileBeanCache cache) {
        // The index label is a fixed text, and userName is passed in two argument positions with
        // an empty string between them.
        String indexShowName = "(user)";
        return new Contractor(indexShowName, cache.tenderProjectInfo.userName, cache.tenderProjectInfo.userId,
                cache.tenderProjectInfo.companyName, "", cache.tenderProjectInfo.userName);
    }

    @Override
    public void saveCalculationObject(ProjectFileUtil.EvaluationFileBeanCache cache, BaseBillPricecCalculation baseBillPricecCalculation) {
        saveBaseRowDatas(baseBillPricecCalculation);
    }

    /**
     * 取出每行的计算结果: 标题行带上它的其它行, 其它行从行数据中移除
     */
    private void saveBaseRowDatas(BaseBillPricecCalculation baseBillPricecCalculation) {
        // Each row keeps its prices nested in rowData under this user column index key.
        String userIndex = baseBillPricecCalculation.userColumns.index;
        baseBillPricecCalculation.pageDataMap.pageDatas.values()
                .forEach(pageData -> {
                    // Others rows on this page are collected and removed only after forEach has
                    // finished, so the list is not changed while it is being walked.
                    List<TenderProjectPageIndex.PageTreeData> currentPageTreeData = Lists.newArrayList();

                    pageData.pageDatas.forEach(value -> {
                                BaseBillPrice billPrice = new BaseBillPrice();
                                String flag = null != value.rowData.get("flag") ? value.rowData.get("flag").toString() : "";

                                // A heading becomes one price carrying its others through
                                // headingOthers and then returns early, so its own user column
                                // stays in rowData.
                                if (flag.equals("3")) {
                                    contractorOthersService.headingOthers(baseBillPricecCalculation, value.id, billPrice);
                                    return;
                                }

                                // Others rows are priced under their heading, so they get no entry
                                // of their own.
                                if (flag.equals("31")) {
                                    currentPageTreeData.add(value);
                                    return;
                                }

                                // The description is cleared on every plain row, whether or not it
                                // has a user value.
                                value.description = null;

                                // A row without a value under the user index produces no price
                                // entry.
                                if (null != value.rowData.get(userIndex)) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> rowMap = (Map<String, Object>) value.rowData.get(userIndex);
                                    billPrice.setAmount(rowMap.get("adjustnetamount"));
                                    billPrice.setRate(rowMap.get("adjustnetrateexp"));
                                    billPrice.setExtendsValue(value.rowData, userIndex);
                                    billPrice.setUnitsExtendsValue(value.rowData, userIndex, value.reportitemtype);
                                    billPrice.setBreakdown((List) rowMap.get("adjustbreakdown"));
                                    billPrice.setId(value.id);
                                    billPrice.setQuoted(rowMap.get("quoted"));

                                    baseBillPricecCalculation.baseBillPrices.add(billPrice);
                                }

                                // The user column is dropped from every plain row, priced or not,
                                // so the page data left behind no longer holds this contractor's
                                // figures.
                                value.rowData.remove(userIndex);
                            }
                    );

                    if (!CollectionUtils.isEmpty(currentPageTreeData)) {
                        currentPageTreeData.forEach(currentPageData -> pageData.pageDatas.remove(currentPageData));
                    }
                });
    }

    /**
     * 投标人价格文件的压缩包
     */
    public Resource loadConPriceFile(ProjectMutiContractorDTO projectMutiContractorDTO) {
        return staticFileHandle.loadMutiFile(projectMutiContractorDTO, CONTRACTOR_BILL_PRICE);
    }

    @Override
    public void saveCalculationDataFile(ProjectFileUtil.EvaluationFileBeanCache cache, Object billItem) {
        try {
            // The target is built from the project id, round id and contractor email, for example
            // jsondb/<dbPath>/2 round/<email>/contractorBillPrice.json.
            ProjectMutiContractorDTO projectMutiContractorDTO = new ProjectMutiContractorDTO(
                    cache.project.getId(), cache.mutiRoundsId,
                    cache.tenderProjectInfo.email, cache.tenderProjectInfo.userId
            );
            staticFileHandle.storageConFile(projectMutiContractorDTO, billItem, CONTRACTOR_BILL_PRICE);
        } catch (Exception e) {
            // An IOException or any other failure is rethrown unchecked, because the template hook
            // declares no checked exceptions.
            throw new IllegalStateException("Failed to store contractor price file", e);
        }
    }
}
