/*
 * Bean for the price adopted during evaluation on one bill item: who it came from, the adopted
 * rate, amount and remark, and a JSON extension holding the adopted unit-price breakdown. The
 * breakdown is read and written only through extendStrToObject and extendObjectToStr, which
 * convert between the stored string and a fresh ExtendObject.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.dto.Itembreakdown;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * 评标时总包对每条清单采用的报价 (表 t_quoted_adopt4tbq, 主键 billitemid)
 */
public class Quoted_Adopt4tbq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer billitemid;  // 主键
    private String userid;  // 采用的报价人; "-1" 为总包自行调整
    /**
     * Rate and amount are kept as strings, so no numeric check or rounding happens in this bean.
     */
    private String adoptnetrate;
    private String adoptnetamount;
    private String adoptremark;
    private String createId;  // 创建者 (多个时以逗号分隔)
    private String extend;  // JSON: ExtendObject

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

    public String getAdoptnetrate() {
        return adoptnetrate;
    }

    public void setAdoptnetrate(String adoptnetrate) {
        this.adoptnetrate = adoptnetrate;
    }

    public String getAdoptnetamount() {
        return adoptnetamount;
    }

    public void setAdoptnetamount(String adoptnetamount) {
        this.adoptnetamount = adoptnetamount;
    }

    public String getAdoptremark() {
        return adoptremark;
    }

    public void setAdoptremark(String adoptremark) {
        this.adoptremark = adoptremark;
    }

    public String getCreateId() {
        return createId;
    }

    public void setCreateId(String createId) {
        this.createId = createId;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    /**
     * Empty when extend is null; otherwise fastjson parses it, throwing on malformed JSON, and
     * itembreakdown stays null if its key is missing.
     */
    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    /**
     * Null clears extend; otherwise the whole string is replaced.
     */
    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    public static class ExtendObject {
        public List<Itembreakdown> itembreakdown;  //采用的单价构成
    }

}
