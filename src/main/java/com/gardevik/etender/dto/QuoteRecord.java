/*
 * Holds one row of a subcontractor's quote progress in a project: the subproject, the
 * subcontractor's email, and when the inquiry was received, opened, first saved and submitted,
 * plus the deadline. Compared with InquireRecord it keeps only the email, with no name, contacts
 * or telephone.
 */
package com.gardevik.etender.dto;

import java.util.Date;

/**
 * 报价记录 (RecordService.loadQuoteRecord): 分包商在项目各分包工程中的报价进度
 */
public class QuoteRecord {

    private Integer subProjectID;
    private String subProjectName;
    private String email;  // 报价的分包商
    /**
     * The getter returns this Date object itself, so a caller changing it changes the record; the
     * same applies to the other Date fields.
     */
    private Date sendTime;  // 收到询价的时间
    /**
     * Comparing submitTime with this deadline shows whether the quote came in on time.
     */
    private Date endTime;  // 报价截止时间
    private Date receivedTime;  // 首次打开的时间
    private Date firstSaveTime;  // 首次保存报价的时间
    private Date submitTime;  // 提交报价的时间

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
