/*
 * Passes BaseBillRecord_v3 lists and single records straight to BaseBillRecord_v3Dao, keeping no
 * state and adding no checks of its own.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao.BaseBillRecord_v3Dao;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.BaseBillRecord_v3;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BaseBillRecordServiceV3 {

    private final BaseBillRecord_v3Dao baseBillPriceDao;

    public BaseBillRecordServiceV3(BaseBillRecord_v3Dao baseBillPriceDao) {
        this.baseBillPriceDao = baseBillPriceDao;
    }


    public List<BaseBillRecord_v3> findAll() {
        return baseBillPriceDao.findAll();
    }

    /**
     * PreTenderPriceServiceV3 calls this with its pteRecords, and only when that list is not
     * empty.
     */
    public void save(List<BaseBillRecord_v3> inserts) {
        baseBillPriceDao.save(inserts);
    }

    public void save(BaseBillRecord_v3 inserts) {
        baseBillPriceDao.save(inserts);
    }
}
