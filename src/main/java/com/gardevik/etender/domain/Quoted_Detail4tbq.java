/*
 * Bean for one bidder's quote on one bill item, keeping the submitted rate, amount and remark next
 * to the evaluation-adjusted ones. Unit-price breakdowns live in the extend JSON as two separate
 * lists, one for the quote and one for the adjustment, reached through extendStrToObject and
 * extendObjectToStr.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.dto.Itembreakdown;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * 报价明细: 每个报价人对每条清单的报价 (表 t_quoted_detail4tbq)
 */
public class Quoted_Detail4tbq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer detailid;  // 主键
    /**
     * Refers to a bill item's billitemid; together with userid it names the bill item and the
     * bidder this quote belongs to.
     */
    private Integer billitemid;
    private String userid;  // 报价人
    /**
     * Rates and amounts are strings, so formatting and rounding are left to callers.
     */
    private String netrate;
    private String netrateexp;
    private String netamount;
    private String adjustnetrate;  // 评标调整
    private String adjustnetrateexp;
    private String adjustnetamount;
    private String remark;  // 列 remarks
    private String adjustRemark;  // 列 adjustremark
    private String source;
    private String extend;  // JSON: ExtendObject
    private Integer tbqbillitemid;  // 所属清单的 tbqbillitemid (查询时关联得到, 不入库)

    public Integer getDetailid() {
        return detailid;
    }

    public void setDetailid(Integer detailid) {
        this.detailid = detailid;
    }

    public Integer getBillitemid() {
        return billitemid;
    }

    public void setBillitemid(Integer billitemid) {
        this.billitemid = billitemid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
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

    public String getNetamount() {
        return netamount;
    }

    public void setNetamount(String netamount) {
        this.netamount = netamount;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAdjustRemark() {
        return adjustRemark;
    }

    public void setAdjustRemark(String adjustRemark) {
        this.adjustRemark = adjustRemark;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public Integer getTbqbillitemid() {
        return tbqbillitemid;
    }

    public void setTbqbillitemid(Integer tbqbillitemid) {
        this.tbqbillitemid = tbqbillitemid;
    }

    /**
     * Empty when extend is null; otherwise fastjson parses it, throwing on malformed JSON. Either
     * list stays null when its key is missing, so an adjusted breakdown may be absent while the
     * quoted one is present.
     */
    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    /**
     * Null clears extend; otherwise both lists are written together, so updating one list means
     * parsing, changing and writing back the whole object to keep the other.
     */
    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    /**
     * Public fields let fastjson map both lists directly; the two lists need not have the same
     * length or rows.
     */
    public static class ExtendObject {
        public List<Itembreakdown> itembreakdown;  //报价的单价构成
        public List<Itembreakdown> adjustItembreakdown;  //评标调整后的单价构成
    }

}
