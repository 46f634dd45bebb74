/*
 * Default implementation of the pre-tender service. The calculation is delegated to the shared
 * price service together with the base calculation service, and record updates go to the bill
 * record service. Both methods only forward, so all the work happens in the injected services.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender;

import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.BaseBillRecordServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.BaseCalulationServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.PreTenderPriceServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PreTenderServiceV3Imp implements PreTenderServiceV3 {

    private PreTenderPriceServiceV3 preTenderPriceService;
    private BaseBillRecordServiceV3 baseBillRecordServiceV3;
    private final BaseCalulationServiceV3 baseCalulationServiceV3;
    private final Upgrade_V3Dao.Project_v3Dao projectDaoV3;

    private final IDDao iDDaoV3;

    public PreTenderServiceV3Imp(PreTenderPriceServiceV3 preTenderPriceService, BaseBillRecordServiceV3 baseBillRecordServiceV3, BaseCalulationServiceV3 baseCalulationServiceV3, Upgrade_V3Dao.Project_v3Dao projectDaoV3, IDDao iDDaoV3) {
        this.preTenderPriceService = preTenderPriceService;
        this.baseBillRecordServiceV3 = baseBillRecordServiceV3;
        this.baseCalulationServiceV3 = baseCalulationServiceV3;
        this.projectDaoV3 = projectDaoV3;
        this.iDDaoV3 = iDDaoV3;
    }

    @Override
    public void calculateAndSave(EvaluationCacheV3.EvaluationFileBeanCache cache) {
        // PreTenderUpdateServiceV3 drives the same price service with a different calculation
        // service, so the second argument here is what selects the base calculation.
        preTenderPriceService.calculationAndSave(cache, baseCalulationServiceV3);
    }

    @Override
    public void updatePteRecords(List<JsonDBObjects_v3.BaseBillRecord_v3> inserts) {
        // A null list means there is nothing to save and returns early; an empty list is still
        // passed on to the record service.
        if (inserts == null)
            return;
        baseBillRecordServiceV3.save(inserts);
    }
}
