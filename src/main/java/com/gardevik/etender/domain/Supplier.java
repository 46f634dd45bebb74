/*
 * Holds one entry of a general-contractor user's subcontractor address book as a serializable
 * bean. Every field is private and has a plain getter and setter that store or return the value as
 * given. Nothing here checks, trims or derives a value, so any field can be null and callers must
 * keep values consistent with the table themselves. The owning user is a String id, while the
 * entry's own key is an Integer.
 */
package com.gardevik.etender.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 总包用户的分包商通讯录 (表 t_supplier)
 */
public class Supplier implements Serializable {

    /**
     * Fixed at 1L, so Java serialization treats every form of this class as compatible; if fields
     * change, older serialized instances still load, and missing fields come back null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An Integer rather than an int, so an entry built with the no-argument constructor has a null
     * key until one is set.
     */
    private Integer supplierid;  // 主键
    private String userid;  // 所属 (总包) 用户
    private String name;
    private String email;
    private String telephone;
    private String fax;
    private String hp;  // 手机
    private String trade;
    private String level;
    private String address;
    private String contacts;
    private String remark;
    /**
     * Kept as one string, not a list, so adding or removing a group means rewriting the whole
     * value; under the stated form, adding group 7 to ",1,5" gives ",1,5,7". The setter does no
     * formatting or de-duplication.
     */
    private String groupIds;  // 所属分组, 形如 ",1,5"
    private String createby;
    private String updateby;
    /**
     * java.util.Date is mutable, and the getter returns the stored object itself, so a caller that
     * changes the returned Date also changes this entry.
     */
    private Date updatetime;

    public Integer getSupplierid() {
        return supplierid;
    }

    public void setSupplierid(Integer supplierid) {
        this.supplierid = supplierid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getHp() {
        return hp;
    }

    public void setHp(String hp) {
        this.hp = hp;
    }

    public String getTrade() {
        return trade;
    }

    public void setTrade(String trade) {
        this.trade = trade;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public String getCreateby() {
        return createby;
    }

    public void setCreateby(String createby) {
        this.createby = createby;
    }

    public String getUpdateby() {
        return updateby;
    }

    public void setUpdateby(String updateby) {
        this.updateby = updateby;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

}
