/*
 * Runs the pre-tender price calculation through the same PreTenderPriceServiceV3 as
 * PreTenderServiceV3Imp, but supplies BaseUpdateCalulationServiceV3 as the calculation service.
 * The shared price flow therefore runs with the update variant, and this class holds no state
 * beyond its two injected services.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.BaseUpdateCalulationServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.PreTenderPriceServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;

import org.springframework.stereotype.Service;

@Service
public class PreTenderUpdateServiceV3 {

    private final PreTenderPriceServiceV3 preTenderPriceService;
    private final BaseUpdateCalulationServiceV3 baseCalulationService;

    /**
     * 构造方法
     *
     * @param preTenderPriceService
     * @param baseCalulationService
     */
    public PreTenderUpdateServiceV3(PreTenderPriceServiceV3 preTenderPriceService, BaseUpdateCalulationServiceV3 baseCalulationService) {
        this.preTenderPriceService = preTenderPriceService;
        this.baseCalulationService = baseCalulationService;
    }

    /**
     * 计算并保存
     * @param baseCache
     */
    public void calculateAndSave(EvaluationCacheV3.EvaluationFileBeanCache baseCache) {
        // Only this second argument differs from PreTenderServiceV3Imp.calculateAndSave.
        preTenderPriceService.calculationAndSave(baseCache, baseCalulationService);
    }
}
