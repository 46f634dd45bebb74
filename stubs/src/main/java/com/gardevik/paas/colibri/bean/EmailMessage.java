/*
 * Stand-in for com.gardevik.paas.colibri.bean.EmailMessage, the mail message of the maker's PaaS SDK ("colibri").
 * The SDK is the maker's own and is not published, so it can't be had here. Only the members the code uses.
 */
package com.gardevik.paas.colibri.bean;

import java.util.Date;
import java.util.Map;

public class EmailMessage {

    private String appKey;
    private String subject;
    private String[] to;
    private String templateId;
    private Map<String, Object> params;
    private Date sentDate;
    private String from;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
