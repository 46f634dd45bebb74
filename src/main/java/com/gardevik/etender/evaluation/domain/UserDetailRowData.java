/*
 * Per-user adjustment of a bill row in the userdetail collection, keyed by a string id. It is
 * linked to a row by rowId, to a user by userId and to a Billitem by billitemId. It stores the
 * adjusted rate, the adjusted amount, their expressions and remarks as text, plus an optional list
 * of item breakdowns, through plain one-to-one accessors. Unlike Billitem, it keeps an expression
 * for the adjusted amount.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;
import com.gardevik.etender.dto.Itembreakdown;

import java.util.List;

@Document(collection = "userdetail", schemaVersion = "1.0")
public class UserDetailRowData {
    /**
     * A String key supplied by the caller; nothing here derives it from rowId or userId.
     */
    @Id
    private String id;
    private String rowId;
    private String userId;
    @Secret
    private String adjustnetrate;
    @Secret
    private String adjustnetrateexp;
    @Secret
    private String adjustnetamount;
    @Secret
    private String adjustnetamountexp;
    @Secret
    private String remark;
    @Secret
    private String adjustremark;

    /**
     * Public with no accessors, like Billitem.itembreakdown, so it is null until assigned.
     */
    public List<Itembreakdown> itembreakdown;

    /**
     * Plain int, so a record that was never linked reads 0.
     */
    private int billitemId;

    public int getBillitemId() {
      return billitemId;
    }

    public void setBillitemId(int billitemId) {
      this.billitemId = billitemId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getAdjustnetamount() {
        return adjustnetamount;
    }

    public void setAdjustnetamount(String adjustnetamount) {
        this.adjustnetamount = adjustnetamount;
    }

    public String getAdjustnetamountexp() {
        return adjustnetamountexp;
    }

    public void setAdjustnetamountexp(String adjustnetamountexp) {
        this.adjustnetamountexp = adjustnetamountexp;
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

}
