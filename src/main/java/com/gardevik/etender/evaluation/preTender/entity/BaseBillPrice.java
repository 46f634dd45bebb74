/*
 * Holds one priced bill line, mostly as loosely typed Object fields: rate, amount, quantity, unit,
 * codes, a sub-item breakdown and nested other lines. It can also build its extend map from one
 * user's column map inside a row: setExtendsValue and setUnitsExtendsValue each take
 * rowValue.get(userIndex), keep its underscore-named keys and record a key list under
 * amount_extend_key. setDescription and setUnit store an empty string as null, and billRateValue
 * returns either the breakdown list or the rate.
 */
package com.gardevik.etender.evaluation.preTender.entity;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.dto.Itembreakdown;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * @Package: com.gardevik.etender.evaluation.preTender.entity
 * @Description: <司标实体>
 */
public class BaseBillPrice {
  /**
   * id
   */
  private int id;
  /**
   * 修改后价格
   */
  private Object rate;
  private Object amount;
  /**
   * 子项
   */
  public List<Itembreakdown> breakdown;
  /**
   * 扩展对象
   */
  public Object extend;

  /**
   * 其他，列盘点时处理有附加信息
   */
  public List<BaseBillPrice> others;

  /**
   * 序号对其他集合处理，对其他类型处理
   */
  public Object sn;

  /**
   * 描述
   */
  public Object description;

  /**
   * 单位
   */
  public Object unit;

  public Object pricetype;

  public Object ratetype;

  public Object itemType;

  public Object qty;

  private Object bqcode;

  public String elementCode;

  public String tradeCode;

  private Object quoted;

  public Object getBqcode() {
    return bqcode;
  }

  public void setBqcode(Object bqcode) {
    this.bqcode = bqcode;
  }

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
    this.description = description != null && !description.equals("") ? description : null;
  }

  public Object getUnit() {
    return unit;
  }

  public void setUnit(Object unit) {
    // Written as "".equals(unit) so a null unit is stored as null without any call on it.
    this.unit = "".equals(unit) ? null : unit;
  }

  public List<BaseBillPrice> getOthers() {
    return others;
  }

  public void setOthers(List<BaseBillPrice> others) {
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

  public List<Itembreakdown> getBreakdown() {
    return breakdown;
  }

  public void setBreakdown(List<Itembreakdown> breakdown) {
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

  public void setExtendsValue(Map<String, Object> rowValue, String userIndex) {
    // The cast map is the same object held in rowValue, so the puts below also change the caller's
    // row.
    Map<String, Object> pteValue = (Map<String, Object>) rowValue.get(userIndex);

    if (pteValue != null && pteValue.containsKey("showDataId")) {
      JSONArray amountExtendKey = new JSONArray();
      // With showDataId 7 the key is adjustnetamount_7; putting back its own value makes sure the
      // key exists, with a null value when it was missing.
      String amountKey = "adjustnetamount_" + pteValue.get("showDataId");
      amountExtendKey.add(amountKey);
      pteValue.put("amount_extend_key", amountExtendKey);
      pteValue.put(amountKey, pteValue.get(amountKey));
    }

    // This step is also reached without showDataId when the map already carries amount_extend_key;
    // otherwise extend is left untouched.
    Object extendKey = pteValue == null ? null : pteValue.get("amount_extend_key");

    if (null != extendKey) {
      rowValue.put("amount_extend_key", extendKey);
      // Keeps keys that contain an underscore but not _key, so showDataId and amount_extend_key
      // drop out; nulls become "" because Collectors.toMap throws on null values. Example:
      // {showDataId:7, adjustnetamount_7:120, rate:5} gives extend {adjustnetamount_7:120}.
      pteValue = pteValue.entrySet().stream()
          .filter(kvEntry -> kvEntry.getKey().contains("_") && !kvEntry.getKey().contains("_key"))
          .collect(Collectors.toMap(e -> e.getKey(), e -> (e.getValue() == null) ? "" : e.getValue()));
      extend = pteValue;
    }
  }

  public void setUnitsExtendsValue(Map<String, Object> rowValue, String userIndex, int reportItemType) {
    Map<String, Object> pteValue = (Map<String, Object>) rowValue.get(userIndex);

    // Only reportItemType 24 with a non-null user map is handled; any other call leaves extend as
    // it was.
    if (reportItemType == 24 && pteValue != null) {
      JSONArray amountExtendKey = new JSONArray();
      // Collected with HashMap.put rather than toMap so null values are kept; the result is a new
      // map, so rowValue itself is not changed.
      pteValue = pteValue.entrySet().stream().filter(kvEntry -> kvEntry.getKey().contains("_"))
          .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
      pteValue.forEach((amountKey, amountValue) -> amountExtendKey.add(amountKey));
      pteValue.put("amount_extend_key", amountExtendKey);
      extend = pteValue;
    }
  }

  public Object getOthersSn(Object OthersV) {
    // Returns the text between the first and second colon: "B:12" gives "12" and "B:12:x" also
    // gives "12". With no colon, or with a null argument, which becomes "null", it returns null.
    String others = String.valueOf(OthersV);
    if (others.split(":").length > 1) {
      return others.split(":")[1];
    } else {
      return null;
    }
  }

  // 转化为字符串
  public String getStringValue(Object value) {
    return value == null ? "" : String.valueOf(value);
  }

  // 单价值，类型转换
  public Object billRateValue() {
    // The return type varies: a non-empty breakdown list wins, else the rate, which may itself be
    // null.
    if (CollectionUtils.isEmpty(getBreakdown())) {
      return getRate();
    } else {
      return getBreakdown();
    }
  }


}
