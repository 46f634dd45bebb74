/*
 * Reads and writes a round's column layout and bidder order in that round's JSON database, one
 * record per round. Both methods first select the database with JsonDBThreadLocal.switchDb using a
 * key made from the project and round, then fetch the template from JsonDBService. The record
 * always uses OrderCols.DEFAULT_ID, so saving replaces the previous layout.
 */
package com.gardevik.etender.evaluation.cols;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.web.rest.vm.OrderColsVM;

import org.springframework.stereotype.Service;

/**
 * 轮次的列显示/隐藏和投标人排序(轮次库的 OrderCols, 每轮一条)
 */
@Service
public class OrderColsService {

    private final JsonDBService jsonDBService;

    public OrderColsService(JsonDBService jsonDBService) {
        this.jsonDBService = jsonDBService;
    }

    /**
     * 轮次的列配置, 还没有保存过时为 null
     */
    public OrderCols findOne(int projectId, int mutiRoundsId) {
        // The key is built as project id, slash, round id, then " round"; project 12, round 3
        // gives "12/3 round".
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        // With no template, this returns null, the same result as a round with no saved layout.
        if (dbConnection != null) {
            return dbConnection.findById(OrderCols.DEFAULT_ID, OrderCols.class);
        }
        return null;
    }

    public void save(OrderColsVM orderColsVM, int projectId, int mutiRoundsId) {
        // Uses the same key format as findOne, so a save and a later read for the same project and
        // round target the same database.
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        // With no template, the save does nothing and reports no error.
        if (dbConnection != null) {
            OrderCols orderCols = new OrderCols();
            orderCols.setId(OrderCols.DEFAULT_ID);
            orderCols.setOrderModel(orderColsVM.getOrderModel());
            // The lists are assigned by reference from the view model, not copied.
            orderCols.colInfos = orderColsVM.getColInfos();
            orderCols.userColumns = orderColsVM.getUserColumns();
            // The fixed DEFAULT_ID makes this upsert overwrite the round's single record instead
            // of adding another.
            dbConnection.upsert(orderCols);
        }
    }
}
