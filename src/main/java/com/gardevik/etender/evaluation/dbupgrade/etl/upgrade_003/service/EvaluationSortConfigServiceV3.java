/*
 * Stores a project's ordering settings as one OrderConfig_v3 record in the JSON DB, selecting the
 * project's DB on the thread before reading.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.OrderConfig_v3;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class EvaluationSortConfigServiceV3 {

    private final Upgrade_V3Dao.OrderConfig_v3Dao evaluationSortDaoV3;

    public EvaluationSortConfigServiceV3(Upgrade_V3Dao.OrderConfig_v3Dao evaluationSortDaoV3) {
        this.evaluationSortDaoV3 = evaluationSortDaoV3;
    }

    public OrderConfig_v3 findOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return evaluationSortDaoV3.findOne();
    }

    /**
     * Selects no DB; writes to whichever one the thread currently points at, as createOne arranges
     * before calling it.
     */
    public void save(OrderConfig_v3 evaluationSortConfig) {
        evaluationSortDaoV3.save(evaluationSortConfig);
    }


    /**
     * Returns the stored config, or creates, saves and returns a default one with order model 0
     * and no user columns.
     */
    public OrderConfig_v3 createOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        OrderConfig_v3 orderConfigV3 = evaluationSortDaoV3.findOne();
        if (Objects.isNull(orderConfigV3)) {
            orderConfigV3 = new OrderConfig_v3();
            orderConfigV3.setOrderModel(0);    // 默认顺序
            orderConfigV3.userColumns = new ArrayList<>();
            save(orderConfigV3);
        }
        return orderConfigV3;
    }

    public OrderConfig_v3 createOne(int projectId, int orderModel) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        // The given order model overwrites that of an existing config too, and the config is saved
        // every time.
        OrderConfig_v3 evaluationSortConfig = createOne(projectId);
        evaluationSortConfig.setOrderModel(orderModel);
        save(evaluationSortConfig);
        return evaluationSortConfig;
    }




}
