/*
 * Spring service that reads and writes contractor records (UserInfo_v3) through the version 3
 * contractor DAO; it adds no logic of its own, so each method is a single DAO call.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractorServiceV3 {

    private Upgrade_V3Dao.MutiContractorDao_v3Dao mutiContractorDaoV3;

    /**
     * 构造函数注入
     * @param mutiContractorDaoV3
     */
    public ContractorServiceV3(Upgrade_V3Dao.MutiContractorDao_v3Dao mutiContractorDaoV3) {
        this.mutiContractorDaoV3 = mutiContractorDaoV3;
    }

    /**
     * 查询全部
     * @return
     */
    public List<JsonDBObjects_v3.UserInfo_v3> findAll() {
        // Returns every record the DAO yields, with no logical-delete filter.
        return mutiContractorDaoV3.findAll();
    }

    /**
     * 更新
     * @param contractor
     */
    public void update(JsonDBObjects_v3.UserInfo_v3 contractor) {
        mutiContractorDaoV3.save(contractor);
    }
}
