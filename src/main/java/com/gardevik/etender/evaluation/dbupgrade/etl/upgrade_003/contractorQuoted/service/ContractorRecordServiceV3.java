/*
 * Passes a contractor's bill records straight to the v3 UserBillRecord DAO. It never selects a
 * database itself, so callers such as ContractorPriceServiceV3 switch the thread's JSON DB before
 * calling save.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractorRecordServiceV3 {

    private final Upgrade_V3Dao.UserBillRecord_v3Dao contractorRecordDaoV3;

    public ContractorRecordServiceV3(Upgrade_V3Dao.UserBillRecord_v3Dao contractorRecordDaoV3) {
        this.contractorRecordDaoV3 = contractorRecordDaoV3;
    }

    public void save(List<JsonDBObjects_v3.UserBillRecord_v3> records) {
        contractorRecordDaoV3.save(records);
    }
}
