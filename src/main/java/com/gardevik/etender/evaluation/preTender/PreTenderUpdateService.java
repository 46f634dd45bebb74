/*
 * Recalculates and saves the base price on a project update by sending the file through the same
 * PreTenderPriceService as the first import, swapping in BaseUpdateCalulationService as the
 * calculator.
 */
package com.gardevik.etender.evaluation.preTender;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.preTender.service.BaseUpdateCalulationService;
import com.gardevik.etender.evaluation.preTender.service.PreTenderPriceService;

import org.springframework.stereotype.Service;

/**
 * 工程更新(客户端 update)时重新计算并保存标底(pte)价格, 表头取已有的含投标人的表头
 */
@Service
public class PreTenderUpdateService {

    private final PreTenderPriceService preTenderPriceService;
    private final BaseUpdateCalulationService baseCalulationService;

    public PreTenderUpdateService(PreTenderPriceService preTenderPriceService, BaseUpdateCalulationService baseCalulationService) {
        this.preTenderPriceService = preTenderPriceService;
        this.baseCalulationService = baseCalulationService;
    }

    /**
     * 计算并保存
     *
     * @param cache
     */
    public void calculateAndSave(ProjectFileUtil.EvaluationFileBeanCache cache) {
        // The field named baseCalulationService holds the update calculator, not
        // BaseCalulationService.
        preTenderPriceService.calculationAndSave(cache, baseCalulationService);
    }
}
