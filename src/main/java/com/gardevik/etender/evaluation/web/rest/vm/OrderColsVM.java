/*
 * Holds column-ordering settings: two lists of OrderCols.ColInfo, colInfos and userColumns, and an
 * int orderModel. Plain getters and setters store and return the given list references as they
 * are, and orderModel is 0 until set.
 */
package com.gardevik.etender.evaluation.web.rest.vm;

import com.gardevik.etender.evaluation.domain.OrderCols;

import java.util.List;

public class OrderColsVM {
    private List<OrderCols.ColInfo> colInfos;
    private List<OrderCols.ColInfo> userColumns;
    private int orderModel;

    public List<OrderCols.ColInfo> getColInfos() {
        return colInfos;
    }

    public void setColInfos(List<OrderCols.ColInfo> colInfos) {
        this.colInfos = colInfos;
    }

    public List<OrderCols.ColInfo> getUserColumns() {
        return userColumns;
    }

    public void setUserColumns(List<OrderCols.ColInfo> userColumns) {
        this.userColumns = userColumns;
    }

    public int getOrderModel() {
        return orderModel;
    }

    public void setOrderModel(int orderModel) {
        this.orderModel = orderModel;
    }
}
