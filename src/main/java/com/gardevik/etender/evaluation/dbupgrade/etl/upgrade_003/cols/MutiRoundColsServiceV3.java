/*
 * Reads and writes the column-order record of one bidding round. Before each DAO call it selects
 * that round's JSON database on the current thread. On save it copies the view model's order
 * model, column infos and user columns into a new OrderCols_v3.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.cols;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.vm.OrderColsVMV3;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundColsServiceV3 {

    private Upgrade_V3Dao.OrderCols_v3Dao mutiRoundColsDaoV3;

    public MutiRoundColsServiceV3(Upgrade_V3Dao.OrderCols_v3Dao showHideColDao) {
        this.mutiRoundColsDaoV3 = showHideColDao;
    }

    public JsonDBObjects_v3.OrderCols_v3 findOne(int projectId, int mutiRoundsId) {
        // The switch must come first because findOne takes no key. For project 5, round 2, the
        // database name is "5/2 round".
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        return mutiRoundColsDaoV3.findOne();
    }

    public void save(OrderColsVMV3 orderColsVMV3, int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        // A fresh object is built and filled on every save, so any field of OrderCols_v3 not
        // copied below is not taken from the view model.
        JsonDBObjects_v3.OrderCols_v3 orderColsV3 = new JsonDBObjects_v3.OrderCols_v3();
        orderColsV3.setOrderModel(orderColsVMV3.getOrderModel());
        orderColsV3.colInfos = orderColsVMV3.getColInfos();
        orderColsV3.userColumns = orderColsVMV3.getUserColumns();
        mutiRoundColsDaoV3.save(orderColsV3);
    }

}
