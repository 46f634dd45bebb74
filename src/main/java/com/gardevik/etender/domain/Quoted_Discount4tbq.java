/*
 * Bean for one bidder's discount on one subproject, holding the amount and the percentage as
 * separate strings.
 */
package com.gardevik.etender.domain;

import java.io.Serializable;

/**
 * 报价人在分包工程上的折扣 (表 t_quoted_discount4tbq)
 */
public class Quoted_Discount4tbq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer discountid;  // 主键
    /**
     * subprojectid and userid together tie the discount to a bidder on a subproject; the bean
     * itself does not stop two objects from holding the same pair.
     */
    private Integer subprojectid;
    private String userid;
    private String discount;  // 折扣金额
    private String discountpercent;  // 折扣百分比

    public Integer getDiscountid() {
        return discountid;
    }

    public void setDiscountid(Integer discountid) {
        this.discountid = discountid;
    }

    public Integer getSubprojectid() {
        return subprojectid;
    }

    public void setSubprojectid(Integer subprojectid) {
        this.subprojectid = subprojectid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDiscount() {
        return discount;
    }

    /**
     * Stores the amount alone; discountpercent is not recalculated, so callers set both to keep
     * them consistent.
     */
    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDiscountpercent() {
        return discountpercent;
    }

    public void setDiscountpercent(String discountpercent) {
        this.discountpercent = discountpercent;
    }

}
