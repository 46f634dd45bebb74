/*
 * Carries one row of inquiry progress for a project: which subproject sent an inquiry to which
 * subcontractor, and when each step happened. All fields are plain getters and setters. The five
 * Date fields run in order from sending, through first opening and first save, to submission, and
 * endTime gives the quote deadline.
 */
package com.gardevik.etender.dto;

import java.util.Date;

/**
 * 询价记录 (RecordService.loadInquireRecord): 项目各分包工程发出的询价及分包商的报价进度
 */
public class InquireRecord {

    /**
     * An Integer, so it is null on an object built with the no-argument constructor.
     */
    private Integer subProjectID;
    private String subProjectName;
    private String name;  // 分包商名称
    private String email;
    private String contacts;
    private String telephone;
    private Date sendTime;  // 发出询价的时间
    /**
     * Comparing submitTime with this deadline tells whether a quote arrived before it; both are
     * Dates, so Date.before or Date.after applies directly.
     */
    private Date endTime;  // 报价截止时间
    /**
     * The getter returns the stored Date object itself, so changing the returned value changes
     * this record; the same holds for every Date field here.
     */
    private Date receivedTime;  // 分包商首次打开的时间
    private Date firstSaveTime;  // 分包商首次保存报价的时间
    private Date submitTime;  // 分包商提交报价的时间

    public Integer getSubProjectID() {
        return subProjectID;
    }

    public void setSubProjectID(Integer subProjectID) {
        this.subProjectID = subProjectID;
    }

    public String getSubProjectName() {
        return subProjectName;
    }

    public void setSubProjectName(String subProjectName) {
        this.subProjectName = subProjectName;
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

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }

    public Date getFirstSaveTime() {
        return firstSaveTime;
    }

    public void setFirstSaveTime(Date firstSaveTime) {
        this.firstSaveTime = firstSaveTime;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }
}
