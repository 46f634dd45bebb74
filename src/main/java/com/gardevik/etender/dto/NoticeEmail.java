/*
 * Gathers what an inquiry notification email needs: the project and subproject ids, the recipient,
 * the sending user, the time window, offer text, a description, a file list and a link. Each field
 * is a plain getter and setter.
 */
package com.gardevik.etender.dto;

import com.gardevik.etender.domain.User;

/**
 * 询价通知邮件的内容
 */
public class NoticeEmail {

    /**
     * A primitive int, so an unset value reads as 0; subProjectID below is an Integer and reads as
     * null.
     */
    private int projectId;
    private Integer subProjectID;
    private String subContract;  // 项目名称
    private String name;  // 收件人称呼
    private String email;  // 收件人
    private User user;  // 发件 (总包) 用户
    /**
     * A String, not a Date, so whatever formatting the email shows must be done before it is set;
     * endTime is the same.
     */
    private String startTime;
    private String endTime;
    private String offer;
    private String desc;
    /**
     * A single String, not a list; any splitting into separate entries is left to the code that
     * reads it.
     */
    private String checkIDs;  // 附带文件清单
    private String returnTo;  // 邮件中的链接

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public Integer getSubProjectID() {
        return subProjectID;
    }

    public void setSubProjectID(Integer subProjectID) {
        this.subProjectID = subProjectID;
    }

    public String getSubContract() {
        return subContract;
    }

    public void setSubContract(String subContract) {
        this.subContract = subContract;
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCheckIDs() {
        return checkIDs;
    }

    public void setCheckIDs(String checkIDs) {
        this.checkIDs = checkIDs;
    }

    public String getReturnTo() {
        return returnTo;
    }

    public void setReturnTo(String returnTo) {
        this.returnTo = returnTo;
    }

}
