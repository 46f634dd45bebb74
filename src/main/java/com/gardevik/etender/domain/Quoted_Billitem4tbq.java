/*
 * Bean for one bill item, with columns kept as strings and small codes, plus four public fields
 * used while importing or ordering. Two fingerprints drive addendum handling:
 * doIsTakePriceHashCode covers the fields that decide whether an old price can carry over, while
 * ExtendObject.hashCode also covers quantity and, for breakdown items, every breakdown row, so
 * that any change is detected. Both use Guava Objects.hashCode, which accepts nulls; equal values
 * give equal hashes, but an equal hash does not prove equal fields.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.dto.Itembreakdown;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * 清单项 (表 t_quoted_billitem4tbq)
 */
public class Quoted_Billitem4tbq implements Serializable {

    private static final long serialVersionUID = 1L;

    //以下字段导入 / 排序时使用, 不入库
    public boolean changeflag;
    /**
     * These public ints start at 0 on a new object, so 0 cannot be told apart from a value that
     * was never set.
     */
    public int orderindex;
    public int pageId;
    public int subprojectid;

    private Integer billitemid;  // 主键
    private Integer elementid;
    private Integer tbqbillitemid;
    private Integer tbqpbillitemid;
    private String trade;
    private String unit;
    private Byte type;  // 1: 标题; 2: 清单; 3: 全费用; 4: 暂定; 9: 单价构成
    /**
     * Rates and amounts are strings; the original and adjust values sit side by side and nothing
     * here keeps them consistent.
     */
    private String netrate;
    private String netrateexp;
    private String adjustnetrate;
    private String adjustnetrateexp;
    private String netamount;
    private String adjustnetamount;
    private String qty;
    private Byte pricetype;  // 3: 固定金额; 4: 固定费率; 7: 暂定金额
    private String remark;
    private String adjustremark;
    private String description;
    private Integer itemType;  // 3: "其中"标题; 31: "其中"条目
    private String userId;  // 添加该条目的用户 (列 userid)
    private String source;  // "其中"条目的来源: 1 报价方添加; 2 询价方添加
    private Integer billItemMode;
    private String extend;  // JSON: ExtendObject
    private List<String> detailIds;  // 批量修改明细时的明细 id (不入库)

    public Integer getBillitemid() {
        return billitemid;
    }

    public void setBillitemid(Integer billitemid) {
        this.billitemid = billitemid;
    }

    public Integer getElementid() {
        return elementid;
    }

    public void setElementid(Integer elementid) {
        this.elementid = elementid;
    }

    public Integer getTbqbillitemid() {
        return tbqbillitemid;
    }

    public void setTbqbillitemid(Integer tbqbillitemid) {
        this.tbqbillitemid = tbqbillitemid;
    }

    public Integer getTbqpbillitemid() {
        return tbqpbillitemid;
    }

    public void setTbqpbillitemid(Integer tbqpbillitemid) {
        this.tbqpbillitemid = tbqpbillitemid;
    }

    public String getTrade() {
        return trade;
    }

    public void setTrade(String trade) {
        this.trade = trade;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public String getNetrate() {
        return netrate;
    }

    public void setNetrate(String netrate) {
        this.netrate = netrate;
    }

    public String getNetrateexp() {
        return netrateexp;
    }

    public void setNetrateexp(String netrateexp) {
        this.netrateexp = netrateexp;
    }

    public String getAdjustnetrate() {
        return adjustnetrate;
    }

    public void setAdjustnetrate(String adjustnetrate) {
        this.adjustnetrate = adjustnetrate;
    }

    public String getAdjustnetrateexp() {
        return adjustnetrateexp;
    }

    public void setAdjustnetrateexp(String adjustnetrateexp) {
        this.adjustnetrateexp = adjustnetrateexp;
    }

    public String getNetamount() {
        return netamount;
    }

    public void setNetamount(String netamount) {
        this.netamount = netamount;
    }

    public String getAdjustnetamount() {
        return adjustnetamount;
    }

    public void setAdjustnetamount(String adjustnetamount) {
        this.adjustnetamount = adjustnetamount;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public Byte getPricetype() {
        return pricetype;
    }

    public void setPricetype(Byte pricetype) {
        this.pricetype = pricetype;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAdjustremark() {
        return adjustremark;
    }

    public void setAdjustremark(String adjustremark) {
        this.adjustremark = adjustremark;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getItemType() {
        return itemType;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getBillItemMode() {
        return billItemMode;
    }

    public void setBillItemMode(Integer billItemMode) {
        this.billItemMode = billItemMode;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public List<String> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<String> detailIds) {
        this.detailIds = detailIds;
    }

    /**
     * 参与"取价"比较的字段: 增补时这些字段不变, 旧的报价可以带到新清单上 (数量变化不影响单价)
     */
    public Integer doIsTakePriceHashCode(Quoted_Billitem4tbq billItem) {
        // Uses only the argument, never this instance, and leaves out qty, rates, amounts and
        // remarks. Example: two items differing only in qty, 10 versus 12, give the same value
        // here but different ExtendObject hashes.
        return Objects.hashCode(billItem.getDescription(), billItem.getUnit(), billItem.getType(),
                billItem.getPricetype(), billItem.getTrade(), billItem.getItemType());
    }

    /**
     * Empty when extend is null; otherwise fastjson parses it into a fresh object, throwing on
     * malformed JSON, and a missing hashCode key leaves that Integer null.
     */
    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    /**
     * Null clears extend; otherwise the object, including its hashCode, is written back as JSON,
     * so if the stored hash must be current, call one of the doHashCode methods first.
     */
    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    public static class ExtendObject {

        public List<Itembreakdown> itembreakdown;  //单价构成

        public Integer hashCode;  //清单数据 (不含单价金额) 的哈希, 增补时据此判断清单是否变化

        /**
         * Hashes only the bill item's own data and ignores itembreakdown even when it is set.
         */
        public void doHashCode(Quoted_Billitem4tbq billItem) {
            this.hashCode = dataHashCode(billItem);
        }

        /**
         * bqCode is turned into its String form first, so Integer 5 and String "5" give the same
         * hash; null stays null rather than becoming "null", which would hash differently.
         */
        public void doHashCode(Quoted_Billitem4tbq billItem, Object bqCode) {
            this.hashCode = Objects.hashCode(dataHashCode(billItem), bqCode == null ? null : String.valueOf(bqCode));
        }

        /**
         * 单价构成清单: 清单数据与各行单价构成一起计算
         */
        public void doBreakDownHashCode(Quoted_Billitem4tbq billItem) {
            // Row order matters: the first row, the last row and the rows between are hashed with
            // different methods, so reordering rows changes the result.
            List<Integer> rows = Lists.newArrayList();
            if (itembreakdown != null) {
                for (int i = 0; i < itembreakdown.size(); i++) {
                    Itembreakdown row = itembreakdown.get(i);
                    // Checked before the last-row test, so a one-row list hashes its only row as a
                    // first row and gets no sum-row hash; two rows give first plus sum.
                    if (i == 0) {
                        rows.add(row.doFirtRowHashCode());
                    } else if (i == itembreakdown.size() - 1) {
                        rows.add(row.doSumRowHashCode());
                    } else {
                        rows.add(row.doDataRowHashCode());
                    }
                }
            }
            // A null itembreakdown leaves rows empty, and the result then still differs from
            // doHashCode(billItem) because the empty list is hashed as an extra element.
            this.hashCode = Objects.hashCode(dataHashCode(billItem), rows);
        }

        /**
         * Static, and unlike doIsTakePriceHashCode it includes qty, so a quantity change alone
         * changes the stored hash.
         */
        private static int dataHashCode(Quoted_Billitem4tbq billItem) {
            return Objects.hashCode(billItem.getDescription(), billItem.getUnit(), billItem.getQty(), billItem.getType(),
                    billItem.getPricetype(), billItem.getTrade(), billItem.getItemType());
        }
    }

}
