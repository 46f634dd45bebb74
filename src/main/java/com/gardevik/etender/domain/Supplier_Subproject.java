/*
 * Records one inquiry sent from a subproject to a subcontractor as a serializable bean. It keeps a
 * copy of the subcontractor's contact details plus timestamps for each step of the inquiry.
 * createInstance fills the fields known when the inquiry is sent. The key, the later timestamps
 * and the delete flag stay unset and are filled through their setters as the inquiry moves on.
 */
package com.gardevik.etender.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 分包工程发给分包商的询价记录 (表 t_supplier_subproject)
 */
public class Supplier_Subproject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null on objects from createInstance, which never sets it, so a caller must set it or leave
     * it to whatever stores the row.
     */
    private Integer suppliersubprojectid;  // 主键
    private Integer subprojectid;
    private String userid;  // 发出询价的 (总包) 用户
    private String name;  // 分包商名称
    private String email;  // 分包商邮箱
    private String telephone;
    private String trade;
    private String level;
    private String address;
    private String contacts;
    private Date createtime;  // 发出询价的时间
    /**
     * This timestamp and the three below are left null by createInstance, so a fresh object
     * carries only createtime.
     */
    private Date receivedtime;  // 分包商首次打开的时间
    private Date firstsavetime;  // 分包商首次保存报价的时间
    private Date submittime;  // 分包商提交报价的时间
    private Date reviewtime;  // 总包评标查看的时间
    /**
     * A Boolean, so a new object holds null, not false; unboxing it without a null check throws
     * NullPointerException.
     */
    private Boolean logicdelete;

    public Integer getSuppliersubprojectid() {
        return suppliersubprojectid;
    }

    public void setSuppliersubprojectid(Integer suppliersubprojectid) {
        this.suppliersubprojectid = suppliersubprojectid;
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

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getReceivedtime() {
        return receivedtime;
    }

    public void setReceivedtime(Date receivedtime) {
        this.receivedtime = receivedtime;
    }

    public Date getFirstsavetime() {
        return firstsavetime;
    }

    public void setFirstsavetime(Date firstsavetime) {
        this.firstsavetime = firstsavetime;
    }

    public Date getSubmittime() {
        return submittime;
    }

    public void setSubmittime(Date submittime) {
        this.submittime = submittime;
    }

    public Date getReviewtime() {
        return reviewtime;
    }

    public void setReviewtime(Date reviewtime) {
        this.reviewtime = reviewtime;
    }

    public Boolean getLogicdelete() {
        return logicdelete;
    }

    public void setLogicdelete(Boolean logicdelete) {
        this.logicdelete = logicdelete;
    }

    /**
     * Builds an inquiry from its arguments by calling one setter per value, and returns a new
     * object each time. The int subprojectid is autoboxed, so that field is never null here. Eight
     * of the parameters are Strings and userid comes after contacts, so a swapped argument
     * compiles without error and lands in the wrong field.
     */
    public static Supplier_Subproject createInstance(int subprojectid, String name, String email, String telephone,
                                                     String trade, String level, String address, String contacts,
                                                     String userid, Date createtime) {
        Supplier_Subproject supplierSubproject = new Supplier_Subproject();
        supplierSubproject.setSubprojectid(subprojectid);
        supplierSubproject.setName(name);
        supplierSubproject.setEmail(email);
        supplierSubproject.setTelephone(telephone);
        supplierSubproject.setTrade(trade);
        supplierSubproject.setLevel(level);
        supplierSubproject.setAddress(address);
        supplierSubproject.setContacts(contacts);
        supplierSubproject.setUserid(userid);
        supplierSubproject.setCreatetime(createtime);
        return supplierSubproject;
    }

}
