/*
 * Holds one set of version 3 order-column settings: a list of column infos, a list of user columns
 * and an int order model, read and written through plain getters and setters. The setters store
 * the given lists by reference without copying them.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.vm;

import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import java.util.List;

public class OrderColsVMV3 {
    private List<JsonDBObjects_v3.ColInfo> colInfos;

    private List<JsonDBObjects_v3.ColInfo> userColumns;

    private int orderModel;

    public List<JsonDBObjects_v3.ColInfo> getColInfos() {
        return colInfos;
    }

    public void setColInfos(List<JsonDBObjects_v3.ColInfo> colInfos) {
        this.colInfos = colInfos;
    }

    public List<JsonDBObjects_v3.ColInfo> getUserColumns() {
        return userColumns;
    }

    public void setUserColumns(List<JsonDBObjects_v3.ColInfo> userColumns) {
        this.userColumns = userColumns;
    }

    public int getOrderModel() {
        return orderModel;
    }

    public void setOrderModel(int orderModel) {
        this.orderModel = orderModel;
    }
}
