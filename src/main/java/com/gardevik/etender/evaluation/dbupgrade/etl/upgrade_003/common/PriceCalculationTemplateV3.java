/*
 * Template for computing bid prices. calculationAndSave fixes the order of the steps, and
 * subclasses supply how the bidder is loaded and how the results are stored.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.BaseCalulationServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;

public abstract class PriceCalculationTemplateV3 {

    public abstract ContractorV3 initUserInfo(EvaluationCacheV3.EvaluationFileBeanCache evaluationFileBeanCache);

    public abstract void saveCalculationObject(EvaluationCacheV3.EvaluationFileBeanCache evaluationFileBeanCache, BaseBillPricecCalculationV3 baseBillPricecCalculation);

    public abstract void saveCalculationDataFile(EvaluationCacheV3.EvaluationFileBeanCache evaluationFileBeanCache, Object calculationData);

    /**
     * The order matters. The contractor is set first, so calculatePrice receives an object that
     * already carries it. Both save hooks run only after the calculation has filled the object.
     * The data-file hook gets only the baseBillPriceV3s field, not the whole object. An exception
     * in any step stops the steps after it.
     */
    public void calculationAndSave(EvaluationCacheV3.EvaluationFileBeanCache evaluationFileBeanCache, BaseCalulationServiceV3 baseCalulationServiceV3) {
        BaseBillPricecCalculationV3 baseBillPricecCalculationV3 = new BaseBillPricecCalculationV3();   // 计算本身的相关数据
        baseBillPricecCalculationV3.setContractor(initUserInfo(evaluationFileBeanCache));   // 投标人信息
        baseCalulationServiceV3.calculatePrice(evaluationFileBeanCache,baseBillPricecCalculationV3);
        saveCalculationObject(evaluationFileBeanCache, baseBillPricecCalculationV3);
        saveCalculationDataFile(evaluationFileBeanCache, baseBillPricecCalculationV3.baseBillPriceV3s);
    }
}
