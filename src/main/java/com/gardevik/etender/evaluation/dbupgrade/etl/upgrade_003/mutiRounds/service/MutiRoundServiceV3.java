/*
 * Spring service that reads and saves MutiRounds_v3 records through the version 3 multi-round DAO;
 * only findAll filters, while lookup and save pass straight through.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundServiceV3 {

    private Upgrade_V3Dao.MutiRounds_v3Dao mutiRoundsDaoV3;

    /**
     * 构造函数注入
     * @param mutiRoundsDaoV3
     */
    public MutiRoundServiceV3(Upgrade_V3Dao.MutiRounds_v3Dao mutiRoundsDaoV3) {
        this.mutiRoundsDaoV3 = mutiRoundsDaoV3;
    }

    public List<JsonDBObjects_v3.MutiRounds_v3> findAll() {
        // Keeps only rounds whose logicdelete flag is false, so logically deleted rounds never
        // appear in this list.
        return mutiRoundsDaoV3.findAll().stream().filter(mutiRound -> !mutiRound.getLogicdelete()).collect(Collectors.toList());
    }

    public JsonDBObjects_v3.MutiRounds_v3 findById(int mutiId) {
        // Unlike findAll, this does not check logicdelete, so a logically deleted round can still
        // be returned here.
        return mutiRoundsDaoV3.findOne(mutiId);
    }

    public void save(JsonDBObjects_v3.MutiRounds_v3 inserts) {
        mutiRoundsDaoV3.save(inserts);
    }
}
