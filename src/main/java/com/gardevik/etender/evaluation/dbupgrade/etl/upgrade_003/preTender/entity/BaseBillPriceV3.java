/*
 * Mutable price record for one bill item, holding rate, amount, breakdown entries, item attributes
 * and nested others. Besides plain accessors, it builds the extend map of one user's amount
 * columns from a row map keyed by user index. setExtendsValue does this in general, and
 * setUnitsExtendsValue only when reportItemType is 24. It also parses a short serial suffix out of
 * colon-separated text.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BaseBillPriceV3 {
    private int id;
    private Object rate;
    private Object amount;
    public List<JsonDBObjects_v0.Itembreakdown> breakdown;
    public Object extend;
    public List<BaseBillPriceV3> others;
    public Object sn;
    public Object description;
    public Object unit;
    public Object pricetype;
    public Object ratetype;
    public Object itemType;
    public Object qty;
    public String elementCode;
    public String tradeCode;
    private Object quoted;


    public Object getQty() {
        return qty;
    }

    public void setQty(Object qty) {
        this.qty = qty;
    }

    public Object getPricetype() {
        return pricetype;
    }

    public void setPricetype(Object pricetype) {
        this.pricetype = pricetype;
    }

    public Object getRatetype() {
        return ratetype;
    }

    public void setRatetype(Object ratetype) {
        this.ratetype = ratetype;
    }

    public Object getItemType() {
        return itemType;
    }

    public void setItemType(Object itemType) {
        this.itemType = itemType;
    }

    public Object getSn() {
        return sn;
    }

    public void setSn(Object sn) {
        this.sn = sn;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        // Expects a non-null argument; an empty string is stored as null so a blank description
        // reads as missing.
        this.description = description.equals("") ? null : description;
    }

    public Object getUnit() {
        return unit;
    }

    public void setUnit(Object unit) {
        // Same rule as setDescription: the input must be non-null, and an empty string is stored
        // as null.
        this.unit = unit.equals("") ? null : unit;
    }

    public List<BaseBillPriceV3> getOthers() {
        return others;
    }

    public void setOthers(List<BaseBillPriceV3> others) {
        this.others = others;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public String getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(String tradeCode) {
        this.tradeCode = tradeCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getRate() {
        return rate;
    }

    public void setRate(Object rate) {
        this.rate = rate;
    }

    public Object getAmount() {
        return amount;
    }

    public void setAmount(Object amount) {
        this.amount = amount;
    }

    public List<JsonDBObjects_v0.Itembreakdown> getBreakdown() {
        return breakdown;
    }

    public void setBreakdown(List<JsonDBObjects_v0.Itembreakdown> breakdown) {
        this.breakdown = breakdown;
    }

    public Object getExtend() {
        return extend;
    }

    public void setExtend(Object extend) {
        this.extend = extend;
    }

    public Object getQuoted() {
        return quoted;
    }

    public void setQuoted(Object quoted) {
        this.quoted = quoted;
    }

    /**
     * 扩展列
     */
    public void setExtendsValue(Map<String, Object> rowValue, String userIndex) {
        // The user's entry is a map under userIndex; it is modified in place, so rowValue also
        // sees any keys added below.
        Map<String, Object> pteValue = (Map<String, Object>) rowValue.get(userIndex);

        // With showDataId 7, the amount key is "adjustnetamount_7", and it is recorded as the only
        // element of amount_extend_key.
        if (pteValue != null && pteValue.containsKey("showDataId")) {
            JSONArray amountExtendKey = new JSONArray();
            String amountKey = "adjustnetamount_" + pteValue.get("showDataId");
            amountExtendKey.add(amountKey);
            pteValue.put("amount_extend_key", amountExtendKey);
            // If the key was absent, this adds it mapped to null, and the filter below drops it
            // from extend.
            pteValue.put(amountKey, pteValue.get(amountKey));
        }

        Object extendKey = pteValue == null ? null : pteValue.get("amount_extend_key");
        // The key list is copied up to the row itself, and extend then becomes a new map of the
        // user's columns whose names contain "_" but not "_key" and whose values are non-null.
        // Nulls must go because Collectors.toMap rejects null values. For example,
        // {adjustnetamount_7: 120, amount_extend_key: [...], showDataId: 7} gives
        // {adjustnetamount_7: 120}.
        if (null != extendKey) {
            rowValue.put("amount_extend_key", extendKey);
            pteValue = pteValue.entrySet().stream().filter(kvEntry -> kvEntry.getKey().contains("_") && !kvEntry.getKey().contains("_key") && kvEntry.getValue() != null).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
            extend = pteValue;
        }
    }

    /**
     * 材料、机械扩展列
     *
     * @param rowValue
     * @param userIndex
     * @param reportItemType
     */
    public void setUnitsExtendsValue(Map<String, Object> rowValue, String userIndex, int reportItemType) {
        Map<String, Object> pteValue = (Map<String, Object>) rowValue.get(userIndex);
        // Any other reportItemType, or a missing user entry, leaves extend unchanged.
        if (reportItemType == 24 && pteValue != null) {
            JSONArray amountExtendKey = new JSONArray();
            // Keeps every key containing "_", null values included, which is why a HashMap
            // collector is used instead of Collectors.toMap. The new map replaces only the local
            // reference, so rowValue and its user map stay unchanged.
            pteValue = pteValue.entrySet().stream().filter(kvEntry -> kvEntry.getKey().contains("_")).collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
            // The key list is built before amount_extend_key is added: {price_1: 5, qty: 2} gives
            // extend {price_1: 5, amount_extend_key: [price_1]}.
            pteValue.forEach((amountKey, amountValue) -> amountExtendKey.add(amountKey));
            pteValue.put("amount_extend_key", amountExtendKey);
            extend = pteValue;
        }
    }

    /**
     * The argument is stringified, so null becomes "null" and yields null. Splitting on ":" must
     * give at least two parts: "A:B:12" gives "12", and "X:123456" gives "" because the last part
     * exceeds five characters. "abc" and "a:" both give null, since split drops trailing empty
     * parts.
     */
    public Object getOthersSn(Object OthersV) {
        String others = String.valueOf(OthersV);
        String[] sn = others.split(":");
        if (sn.length > 1) {
            int maxSnLength = 5;
            return sn[sn.length - 1].length() > maxSnLength ? "" : sn[sn.length - 1];
        }
        return null;
    }
}
