/*
 * Row helpers shared by the base price and contractor calculations, each working in place on the
 * rowData maps of page tree rows and keeping no state of its own. isEmptyQty decides whether a row
 * has any numeric quantity, setEvaluationBreakDown links a row to its breakdown row and copies the
 * last breakdown rate in through getBreakDValue, and isNotUsedItem reads a flag.
 */
package com.gardevik.etender.evaluation.preTender;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 标底/投标人计算共用的行判断与分解设置
 */
public class PublicService {

    /**
     * 设定列里面工程量和数据不是都是空
     *
     * @param rowData
     */
    public boolean isEmptyQty(Map<String, Object> rowData) {
        // AtomicBoolean gives the lambda below a value it can change, since a plain local would
        // have to be effectively final.
        AtomicBoolean ret = new AtomicBoolean(true);
        if (rowData.get("qty_extend_key") != null) {
            AtomicBoolean isQty = new AtomicBoolean(true);
            // When qty_extend_key is set, expandcolumns must be a JSONArray, read as alternating
            // pairs where only positions 0, 2, 4 and so on hold quantities.
            JSONArray cols = (JSONArray) rowData.get("expandcolumns");
            // isQty flips on each element, so in [{value:"x"},{value:"5"}] only "x" is tested and
            // the row stays empty even if position 1 holds a number.
            cols.forEach(expandcolumn -> {
                if (isQty.get()) {
                    isQty.set(false);
                    //当工程量有数据并且为数字，那么ret设定为false
                    if (DataUtil.isNumeric(((JSONObject) expandcolumn).get("value"))) {
                        ret.set(false);
                    }
                } else {
                    isQty.set(true);
                }
            });
        } else if (rowData.get("qty") != null && DataUtil.isNumeric(rowData.get("qty"))) {
            ret.set(false);
        }
        return ret.get();
    }

    /**
     * 设定招标的明细对应评标明细id
     *
     * @param userColumns
     * @param p
     * @param value
     */
    public void setEvaluationBreakDown(Contractor userColumns, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value) {
        // The link is written both into rowData and into the linkBreakdownId field, so readers of
        // either see the same id.
        p.rowData.put("linkBreakdownId", value.id);
        p.linkBreakdownId = value.id;
        if (userColumns != null) {
            setTenderBreakDown(userColumns.index, p, value);
        } else {
            setTenderBreakDown(p, value);
        }
    }

    /**
     * 非索引列的组合清单的明细
     *
     * @param p
     * @param value
     */
    public void setTenderBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value) {
        // The list must be non-empty, because get(size - 1) throws on an empty one; only its last
        // element supplies the rate.
        List<Itembreakdown> breakdown = (List<Itembreakdown>) value.rowData.get("description");
        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
            }
        }
    }

    public void setTenderBreakDown(String key, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value) {
        // Both rows must carry a map under key, otherwise the map lookups below throw
        // NullPointerException. quoted becomes 1 only when the last entry is 1: [0, 1] gives 1,
        // [1, 0] gives 0, and null or empty gives 0.
        List<Itembreakdown> breakdown = (List<Itembreakdown>) ((Map) value.rowData.get(key)).get("adjustbreakdown");
        List<Integer> quoted = (List<Integer>) ((Map) value.rowData.get(key)).get("quoted");
        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                ((Map) p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
                if (quoted != null && quoted.size() > 0 && quoted.get(quoted.size() - 1) == 1) {
                    ((Map) p.rowData.get(key)).put("quoted", 1);
                } else {
                    ((Map) p.rowData.get(key)).put("quoted", 0);
                }
            }
        }
    }

    /**
     * 根据是否有公式区分数据，有公式取rate，否则取rateExpr
     *
     * @param rowData
     * @param itembreakdown
     * @return
     */
    public String getBreakDValue(Map<String, Object> rowData, Itembreakdown itembreakdown) {
        // The hasFormula flag comes from the source row's own rowData, even in the per-key case; a
        // missing flag counts as false.
        if (rowData.get("hasFormula") != null && (Boolean) rowData.get("hasFormula")) {
            return itembreakdown.rate != null ? String.valueOf(itembreakdown.rate) : null;
        } else {
            return itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null;
        }
    }

    /**
     * 是否是空的清单/材料
     *
     * @param dataTypeMap
     * @return
     */
    public boolean isNotUsedItem(Map<String, Object> dataTypeMap) {
        boolean isNotUsedItem = false;
        if (dataTypeMap.containsKey("isNotUsedItem")) {
            // A present key must hold a non-null Boolean, since unboxing null throws
            // NullPointerException; an absent key means false.
            isNotUsedItem = (boolean) dataTypeMap.get("isNotUsedItem");
        }
        return isNotUsedItem;
    }
}
