/*
 * Reads and writes a project's single show-column record. Each method first points this thread's
 * JSON DB at the project id as a string, so the DAO call that follows reads or writes that
 * project's data rather than whichever project the thread last selected.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.ShowCol_v3;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class EvaluationShowColServiceV3 {

    private final List<String> colLists = Arrays.asList("Trade Code", "Element Code", "Qty", "Unit", "Remarks");

    private final Upgrade_V3Dao.ShowCol_v3Dao showColDaoV3;

    public EvaluationShowColServiceV3(Upgrade_V3Dao.ShowCol_v3Dao showColDaoV3) {
        this.showColDaoV3 = showColDaoV3;
    }



    public ShowCol_v3 findOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return showColDaoV3.findOne();
    }

    public void save(ShowCol_v3 showContInfo, int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        showColDaoV3.save(showContInfo);
    }


}
