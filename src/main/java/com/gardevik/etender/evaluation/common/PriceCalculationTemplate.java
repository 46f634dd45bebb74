/*
 * Fixes the order in which a price is computed and stored, whether for the pte or for a
 * contractor; subclasses decide who is priced and where the results go. calculationAndSave builds
 * one fresh BaseBillPricecCalculation and stamps it with the contractor from initUserInfo. The
 * given service then fills it, saveCalculationObject handles the row objects, and the
 * baseBillPrices list goes to saveCalculationDataFile last.
 */
package com.gardevik.etender.evaluation.common;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.gardevik.etender.evaluation.preTender.service.BaseCalulationService;

/**
 * 价格计算模板: 标底(pte)和投标人的价格都按同样的步骤计算和保存
 */
public abstract class PriceCalculationTemplate {

    /**
     * 计算哪一方的价格(pte 或投标人)
     */
    public abstract Contractor initUserInfo(ProjectFileUtil.EvaluationFileBeanCache evaluationFileBeanCache);

    /**
     * 保存计算得到的行数据等对象
     */
    public abstract void saveCalculationObject(ProjectFileUtil.EvaluationFileBeanCache evaluationFileBeanCache, BaseBillPricecCalculation baseBillPricecCalculation);

    /**
     * 保存价格文件
     */
    public abstract void saveCalculationDataFile(ProjectFileUtil.EvaluationFileBeanCache evaluationFileBeanCache, Object calculationData);

    public void calculationAndSave(ProjectFileUtil.EvaluationFileBeanCache evaluationFileBeanCache, BaseCalulationService baseCalulationService) {
        BaseBillPricecCalculation baseBillPricecCalculation = new BaseBillPricecCalculation();   // 计算本身的相关数据
        baseBillPricecCalculation.setContractor(initUserInfo(evaluationFileBeanCache));   // 投标人信息
        baseCalulationService.calculatePrice(evaluationFileBeanCache, baseBillPricecCalculation);
        // The two save hooks run only after calculatePrice has filled the object.
        // saveCalculationObject runs before the file is written, so anything it adds to
        // baseBillPrices ends up in the stored file.
        saveCalculationObject(evaluationFileBeanCache, baseBillPricecCalculation);
        saveCalculationDataFile(evaluationFileBeanCache, baseBillPricecCalculation.baseBillPrices);
    }
}
