/*
 * Registers BaseCalulationServiceV3 as a Spring bean of its own without adding or overriding any
 * method, so all calculation behaviour is inherited. Its only code hands seven injected
 * collaborators to the superclass constructor.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao.BillItem_v3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service.ContractorOthersServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.breakdown.BreakdownServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationAccuracyServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationHeaderServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData.ColHeaderHyperV3;

import org.springframework.stereotype.Service;

@Service
public class BaseUpdateCalulationServiceV3 extends BaseCalulationServiceV3 {


    /**
     * Spring fills each parameter by constructor injection. They are forwarded by position, so
     * their order must match the superclass constructor's parameters.
     */
    public BaseUpdateCalulationServiceV3(BillItem_v3Dao billitemDaoV3, CalculationRelateServiceV3 fileCacheServiceTool, EvaluationAccuracyServiceV3 tenderAccuracyService, BreakdownServiceV3 breakdownServiceV3, EvaluationHeaderServiceV3 evaluationHeaderServiceV3, ColHeaderHyperV3 colHeaderHyperV3, ContractorOthersServiceV3 contractorOthersServiceV3) {
        super(billitemDaoV3, fileCacheServiceTool, tenderAccuracyService, breakdownServiceV3, evaluationHeaderServiceV3, colHeaderHyperV3, contractorOthersServiceV3);
    }
}
