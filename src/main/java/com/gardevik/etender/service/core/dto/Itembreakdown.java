/*
 * Models one breakdown line of a bill item, built from a fastjson object and written back into
 * one. The constructor chooses where percentage and rate come from: header rows read the
 * expression fields, and other rows prefer a numeric literal value and fall back to the
 * expression. itembreakdownToJson writes the current values back under the matching keys, and
 * formateBrakDownValue rounds every row after the first. copyOne and the three hash methods
 * support duplicating rows and comparing them by content.
 */
package com.gardevik.etender.service.core.dto;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.service.core.impl.TenderAccuracyService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;

import java.util.List;

import org.springframework.util.StringUtils;

public class Itembreakdown {
    public Integer itemID;
    public Integer itemType;
    public String item;
    public String description;
    public String percentageExpr;
    public String unit;
    //标书是否输出单位
    public String hideColumns;
    //应用单位
    public String applyUnit;
    //0为按工程量比例定额，1按人工费比例定额
    public Integer rateType;
    public String rateExpr;

    public Itembreakdown() {}

    /**
     * For a non-header row, a non-empty percentage such as "12.5" that DataUtil.isNumeric accepts
     * wins over percentageexpr. Otherwise a non-empty percentageexpr is used, and failing that the
     * field becomes an empty string; rate follows the same rule. Header rows copy the expression
     * fields as they are, which can leave them null.
     */
    public Itembreakdown(JSONObject itembreakdown, boolean isHeader) {
        this.itemID = itembreakdown.getInteger("itemid");
        this.itemType = itembreakdown.getInteger("itemtype");
        this.item = itembreakdown.getString("item");
        this.description = itembreakdown.getString("description");
        if(isHeader) {
            this.percentageExpr = itembreakdown.getString("percentageexpr");
            this.rateExpr = itembreakdown.getString("rateexpr");
        }else {
            if(!StringUtils.isEmpty(itembreakdown.getString("percentage")) && DataUtil.isNumeric(itembreakdown.getString("percentage")) ) {
                this.percentageExpr = itembreakdown.getString("percentage");
            }
            else if(!StringUtils.isEmpty(itembreakdown.getString("percentageexpr"))) {
                this.percentageExpr = itembreakdown.getString("percentageexpr");
            }else {
                this.percentageExpr = "";
            }
            if(!StringUtils.isEmpty(itembreakdown.getString("rate")) && DataUtil.isNumeric(itembreakdown.getString("rate"))) {
                this.rateExpr = itembreakdown.getString("rate");
            }
            else if(!StringUtils.isEmpty(itembreakdown.getString("rateexpr"))){
                this.rateExpr = itembreakdown.getString("rateexpr");
            }else {
                this.rateExpr = "";
            }
        }
        this.unit = itembreakdown.getString("unit");
        this.hideColumns = itembreakdown.getString("hidecolumns");
        this.applyUnit = itembreakdown.getString("applyunit");
        this.rateType = itembreakdown.getInteger("ratetype");
    }

    /**
     * Writes into the given JSON object rather than a new one. When the object holds a non-empty
     * numeric "percentage", the new value goes there; otherwise it goes to "percentageexpr". The
     * "rate" and "rateexpr" keys follow the same rule.
     */
    public static void itembreakdownToJson(Itembreakdown breakdown, JSONObject itembreakdown) {
        if(!StringUtils.isEmpty(itembreakdown.getString("percentage")) && DataUtil.isNumeric(itembreakdown.getString("percentage")) ){
            itembreakdown.put("percentage", breakdown.percentageExpr);
        }
        else if(DataUtil.isNumeric(itembreakdown.getString("percentageexpr"))){
            itembreakdown.put("percentageexpr", breakdown.percentageExpr);
        }else {
            itembreakdown.put("percentageexpr", breakdown.percentageExpr);
        }

        if(!StringUtils.isEmpty(itembreakdown.getString("rate")) && DataUtil.isNumeric(itembreakdown.getString("rate"))) {
            itembreakdown.put("rate", breakdown.rateExpr);
        }
        else if(DataUtil.isNumeric(itembreakdown.getString("rateexpr"))){
            itembreakdown.put("rateexpr", breakdown.rateExpr);
        }else {
            itembreakdown.put("rateexpr", breakdown.rateExpr);
        }
    }

    /**
     * Rounds rateExpr and percentageExpr in place through the accuracy tool's MARKUPRATE setting,
     * skipping index 0. A null list, or one with a single element, comes back unchanged.
     */
    public static List<Itembreakdown> formateBrakDownValue(List<Itembreakdown> itembreakdown, TenderAccuracyService.AccuracyTool accuracy) {
        if(itembreakdown != null && itembreakdown.size() > 1) {
            Itembreakdown b = null;
            for (int i=1;i<itembreakdown.size();i++){
                b = itembreakdown.get(i);
                b.rateExpr = accuracy.formatNumber(b.rateExpr,"MARKUPRATE");
                b.percentageExpr = accuracy.formatNumber(b.percentageExpr, "MARKUPRATE");
            }

        }
        return itembreakdown;
    }

    /**
     * Copies every field, but percentage and rate are copied only for a full copy or when size is
     * 0; otherwise they are blank. For example, copyOne(3, false) yields empty expressions.
     */
    public Itembreakdown copyOne(int size, boolean isFullCopy) {
        Itembreakdown itembreakdown = new Itembreakdown();
        itembreakdown.itemID = itemID;
        itembreakdown.itemType = itemType;
        itembreakdown.item = item;
        itembreakdown.description = description;
        if(isFullCopy || size == 0) {
            itembreakdown.percentageExpr = percentageExpr;
            itembreakdown.rateExpr = rateExpr;
        }else {
            itembreakdown.percentageExpr = "";
            itembreakdown.rateExpr = "";
        }
        itembreakdown.unit = unit;
        itembreakdown.hideColumns = hideColumns;
        itembreakdown.applyUnit = applyUnit;
        itembreakdown.rateType = rateType;
        return itembreakdown;
    }

    public int doFirtRowHashCode() {
        return Objects.hashCode(itemID, itemType, item, description, percentageExpr, unit, hideColumns, applyUnit, rateType, rateExpr);


    }

    /**
     * Hashes the same ten fields as doFirtRowHashCode for rateType 0, 1 or 4, and returns 0 for
     * any other type. A null rateType throws NullPointerException on unboxing.
     */
    public int doDataRowHashCode() {
        if(rateType == 1) {
            return Objects.hashCode(itemID, itemType, item, description, percentageExpr, unit, hideColumns, applyUnit, rateType, rateExpr);
        }
        if(rateType == 0) {
            return Objects.hashCode(itemID, itemType, item, description, percentageExpr, unit, hideColumns, applyUnit, rateType, rateExpr);

        }
        if(rateType == 4) {
            return Objects.hashCode(itemID, itemType, item, description, percentageExpr, unit, hideColumns, applyUnit, rateType, rateExpr);

        }
        return 0;
    }

    /**
     * Same as the full hash but leaves out applyUnit, so rows that differ only in that field hash
     * alike.
     */
    public int doSumRowHashCode() {
        return Objects.hashCode(itemID, itemType, item, description, percentageExpr, unit, hideColumns, rateType, rateExpr);

    }

}
