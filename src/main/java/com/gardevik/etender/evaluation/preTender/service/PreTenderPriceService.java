/*
 * Fills the PriceCalculationTemplate hooks for a fixed "pte" contractor. initUserInfo supplies the
 * contractor, saveCalculationObject turns each page row's calculated map into a BaseBillPrice and
 * then hands the tree, project and calculation to AiService, and saveCalculationDataFile writes
 * the prices with a timestamp to the static file "pteBillPrice" and saves the project. loadFile
 * reads that file back. Row copying depends on userColumns.index being the key under which each
 * row's calculated map sits in rowData.
 */
package com.gardevik.etender.evaluation.preTender.service;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.PriceCalculationTemplate;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPrice;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class PreTenderPriceService extends PriceCalculationTemplate {

    private final StaticFileHandle staticFileHandle;
    private final ProjectDao projectDao;

    private final AiService contractorAiService;

    public PreTenderPriceService(StaticFileHandle staticFileHandle, ProjectDao projectDao, AiService contractorAiService) {
        this.staticFileHandle = staticFileHandle;
        this.projectDao = projectDao;
        this.contractorAiService = contractorAiService;
    }

    /**
     * 保存Ai报告和组价大师报告
     */
    private void genAndSaveAiDatas(TenderProjectPageIndex.ElementTree elementTree, Project project, BaseBillPricecCalculation baseBillPricecCalculation) {
        contractorAiService.genAndSaveAiDatas(elementTree, project,  baseBillPricecCalculation);
    }


    @Override
    public Contractor initUserInfo(ProjectFileUtil.EvaluationFileBeanCache cache) {
        // Every call builds a new Contractor from the same constant strings, so the cache argument
        // has no effect on the result.
        return new Contractor("pte", "pte","", "", "", "");
    }

    @Override
    public void saveCalculationObject(ProjectFileUtil.EvaluationFileBeanCache cache, BaseBillPricecCalculation baseBillPricecCalculation) {
        //保存ai系统表单
        TenderProjectPageIndex.ElementTree elementTree = cache.elementTree;
        Project project = cache.project;

        //保存组价大师行显示数据
        savePteRowDatas(baseBillPricecCalculation);

        // Runs after savePteRowDatas, so AiService receives a calculation whose baseBillPrices
        // list is already filled and whose rows have already been cleared.
        genAndSaveAiDatas(elementTree, project, baseBillPricecCalculation);
    }
    public void savePteRowDatas(BaseBillPricecCalculation baseBillPricecCalculation) {
        //保存组价大师行显示数据
        String userIndex = baseBillPricecCalculation.userColumns.index;
        // Visits every row of every page; a row with no entry under userIndex adds nothing to
        // baseBillPrices and is left untouched.
        baseBillPricecCalculation.pageDataMap.pageDatas.values().forEach(pageData -> {
            pageData.pageDatas.forEach(value -> {
                BaseBillPrice billPrice = new BaseBillPrice();
                if (null != value.rowData.get(userIndex)) {
                    //最简的保存计算结果
                    Map<String, Object> rowMap = (Map<String, Object>) value.rowData.get(userIndex);
                    billPrice.setAmount(rowMap.get("adjustnetamount"));
                    billPrice.setRate(rowMap.get("adjustnetrateexp"));
                    //保存所有计算规则
                    billPrice.setExtendsValue(value.rowData,userIndex);
                    billPrice.setUnitsExtendsValue(value.rowData,userIndex,value.reportitemtype);
                    billPrice.setBreakdown((List) rowMap.get("adjustbreakdown"));
                    billPrice.setElementCode(value.elementCode);
                    billPrice.setTradeCode(value.tradeCode);
                    billPrice.setId(value.id);
                    baseBillPricecCalculation.baseBillPrices.add(billPrice);
                    // Clearing must follow the copying above, because it nulls elementCode and
                    // tradeCode and may remove the very userIndex entry that was just read.
                    clearData(value,userIndex);
                }
            });
        });
    }

    public void clearData(TenderProjectPageIndex.PageTreeData value,String userIndex) {
        value.elementCode = null;
        value.tradeCode = null;
        value.description = null;
        //删除行数据中的计算结果
        if(value.reportitemtype!=26&&value.reportitemtype!=24) {
            value.rowData.remove(userIndex);
        }
    }

    public Resource loadFile (int projectId) {
        return staticFileHandle.loadFile(projectId,"pteBillPrice");
    }

    @Override
    public void saveCalculationDataFile(ProjectFileUtil.EvaluationFileBeanCache cache, Object billItem) {
        try {
            JSONObject pteObject = new JSONObject();
            Project project = cache.project;
            // The current time in milliseconds becomes both the project's pteInfo and the file's
            // "updateIdentify", so the stored project and the file carry the same marker.
            project.setPteInfo(String.valueOf(System.currentTimeMillis()));//时间戳作为更新标识
            pteObject.put("updateIdentify",project.pteInfo);
            pteObject.put("ptePrice",billItem);
            staticFileHandle.storageFile(project.getId(),pteObject,"pteBillPrice");
            // The project is saved only after the file is stored; any exception from either step
            // is rethrown as a RuntimeException.
            projectDao.save(project);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
