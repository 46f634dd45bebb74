package com.gardevik.etender.dto;

import java.util.Date;

/**
 * 报价列表 (我收到的询价) 的一行
 */
public class Project_Quote {

    /**
     * An Integer, so it is null on a new object and must be set before a caller uses it as a key.
     */
    private Integer queryprojectid;
    private String name;
    private String type;
    private String inquiryType;
    private String mainCon;  // 总包公司
    private String mainConUid;
    private String contacts;
    private String telephone;
    private Date createDate;
    /**
     * java.util.Date is an instant with no zone, so timeZone below travels with it to say how the
     * time should be shown. The getter returns the stored Date itself.
     */
    private Date dueTime;
    /**
     * A free-form String; nothing here checks it against known zone ids.
     */
    private String timeZone;
    /**
     * A primitive int, so an unset value reads as 0 and cannot be told apart from a real version
     * 0.
     */
    private int changeVersion;
    /**
     * A String with no fixed set of values enforced here.
     */
    private String status;

    public Integer getQueryprojectid() {
        return queryprojectid;
    }

    public void setQueryprojectid(Integer queryprojectid) {
        this.queryprojectid = queryprojectid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInquiryType() {
        return inquiryType;
    }

    public void setInquiryType(String inquiryType) {
        this.inquiryType = inquiryType;
    }

    public String getMainCon() {
        return mainCon;
    }

    public void setMainCon(String mainCon) {
        this.mainCon = mainCon;
    }

    public String getMainConUid() {
        return mainConUid;
    }

    public void setMainConUid(String mainConUid) {
        this.mainConUid = mainConUid;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getDueTime() {
        return dueTime;
    }

    public void setDueTime(Date dueTime) {
        this.dueTime = dueTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getChangeVersion() {
        return changeVersion;
    }

    public void setChangeVersion(int changeVersion) {
        this.changeVersion = changeVersion;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
