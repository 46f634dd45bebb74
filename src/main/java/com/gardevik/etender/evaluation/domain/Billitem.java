/*
 * Persistent bill item in the Billitem collection, keyed by billitemid. It holds quantity, rates
 * and amounts, their adjusted counterparts and an optional list of item breakdowns. Accessors read
 * and write fields one to one, with no conversion, validation or derived values. Numeric-looking
 * values such as qty, netrate and netamount are kept as text, so any arithmetic or formatting
 * happens in callers. Most text fields carry jsondb's @Secret annotation; the ids, type codes,
 * flag and order index do not.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;
import com.gardevik.etender.dto.Itembreakdown;

import java.util.List;

@Document(collection = "Billitem", schemaVersion = "1.0")
public class Billitem {
    @Id
    private int billitemid;
    private int tbqbillitemid;
    private int tbqpbillitemid;
    @Secret
    private String unit;
    /**
     * Boxed Byte, so type stays null until set, unlike the int fields, which default to 0.
     */
    private Byte type;
    @Secret
    private String netrate;
    @Secret
    private String netrateexp;
    @Secret
    private String adjustnetrate;
    @Secret
    private String adjustnetrateexp;
    @Secret
    private String netamount;
    @Secret
    private String adjustnetamount;
    @Secret
    private String qty;
    /**
     * Boxed like type, so pricetype reads null when it was never assigned.
     */
    private Byte pricetype;
    @Secret
    private String description;
    @Secret
    private String adjustremark;
    private int itemType;
    @Secret
    private String trade;
    @Secret
    private String elementcode;
    private boolean changeflag;
    @Secret
    private String remark;
    /**
     * Plain int, so an item that was never given an order reads 0 and sorts alongside any real 0.
     */
    private int orderindex;

    /**
     * Public and without accessors, so code reads and writes it directly; it is null until
     * assigned.
     */
    public List<Itembreakdown> itembreakdown;

    public int getBillitemid() {
        return billitemid;
    }

    public void setBillitemid(int billitemid) {
        this.billitemid = billitemid;
    }

    public int getTbqbillitemid() {
        return tbqbillitemid;
    }

    public void setTbqbillitemid(int tbqbillitemid) {
        this.tbqbillitemid = tbqbillitemid;
    }

    public int getTbqpbillitemid() {
        return tbqpbillitemid;
    }

    public void setTbqpbillitemid(int tbqpbillitemid) {
        this.tbqpbillitemid = tbqpbillitemid;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdjustremark() {
        return adjustremark;
    }

    public void setAdjustremark(String adjustremark) {
        this.adjustremark = adjustremark;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getTrade() {
        return trade;
    }

    public void setTrade(String trade) {
        this.trade = trade;
    }

    public String getElementcode() {
        return elementcode;
    }

    public void setElementcode(String elementcode) {
        this.elementcode = elementcode;
    }

    public boolean isChangeflag() {
        return changeflag;
    }

    public void setChangeflag(boolean changeflag) {
        this.changeflag = changeflag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getOrderindex() {
        return orderindex;
    }

    public void setOrderindex(int orderindex) {
        this.orderindex = orderindex;
    }

    /**
     * Leaves billitemid at 0 and every other field at its default.
     */
    public Billitem() { }

    /**
     * Sets only the key; every other field keeps its default of null, 0 or false.
     */
    public Billitem(int billitemid) {
        this.billitemid = billitemid;
    }
}
