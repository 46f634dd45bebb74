/*
 * Stores one OrderConfig per project, holding an order model and a list of user columns. findOne
 * and both createOne overloads switch JsonDBThreadLocal to the project before reading. save does
 * not switch, so it writes to whichever project was last selected on this thread.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.evaluation.dao.EvaluationSortDao;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class EvaluationSortConfigService {

    private final EvaluationSortDao evaluationSortDao;

    public EvaluationSortConfigService(EvaluationSortDao evaluationSortDao) {
        this.evaluationSortDao = evaluationSortDao;
    }

    public OrderConfig findOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return evaluationSortDao.findOne();
    }

    /**
     * Must follow a findOne or createOne for the same project, because it writes to the currently
     * selected database.
     */
    public void save(OrderConfig evaluationSortConfig) {
        evaluationSortDao.save(evaluationSortConfig);
    }

    /**
     * Returns the existing config, or persists a new one with order model 0 and an empty user
     * column list.
     */
    public OrderConfig createOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        OrderConfig orderConfig = evaluationSortDao.findOne();
        if (Objects.isNull(orderConfig)) {
            orderConfig = new OrderConfig();
            orderConfig.setOrderModel(0);
            orderConfig.userColumns = new ArrayList<>();
            save(orderConfig);
        }
        return orderConfig;
    }

    /**
     * Ensures a config exists, then overwrites only its order model and saves, keeping any user
     * columns. Example: createOne(7, 2) on a new project first saves model 0, then saves model 2.
     */
    public OrderConfig createOne(int projectId, int orderModel) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        OrderConfig evaluationSortConfig = createOne(projectId);
        evaluationSortConfig.setOrderModel(orderModel);
        save(evaluationSortConfig);
        return evaluationSortConfig;
    }
}
