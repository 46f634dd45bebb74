/*
 * Maps a subproject to one subcontractor that received its inquiry, with the address-book id,
 * name, email and the send, open and submit times.
 */
package com.gardevik.etender.dto;

import java.util.Date;

/**
 * 分包工程与分包商的对应 (SubProjectService.getSubProjectSubcontractorMapping): 分包工程已向哪些分包商发出询价
 */
public class SubProject_Subcontractor {

    private Integer subProjectID;
    /**
     * An Integer, so it is null until set; it points to an address-book entry, while name and
     * email here are separate copies that are set on their own.
     */
    private Integer supplierID;  // 通讯录中的分包商
    private String name;
    private String email;
    private Date sendTime;  // 发出询价的时间
    /**
     * The getter returns the stored Date itself, so changes through it reach this object; the same
     * holds for the other Date fields.
     */
    private Date receivedTime;  // 分包商首次打开的时间
    private Date submitTime;  // 分包商提交报价的时间

    public Integer getSubProjectID() {
        return subProjectID;
    }

    public void setSubProjectID(Integer subProjectID) {
        this.subProjectID = subProjectID;
    }

    public Integer getSupplierID() {
        return supplierID;
    }

    public void setSupplierID(Integer supplierID) {
        this.supplierID = supplierID;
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

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }
}
