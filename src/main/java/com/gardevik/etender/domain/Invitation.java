/*
 * Mutable bean for one subproject's invitation text in an inquiry send: every field, the
 * subproject id included, is a String, and the setters store values without checks.
 */
package com.gardevik.etender.domain;

/**
 * 询价邀请: 发送询价时每个分包工程的邀请内容 (由前端 JSON 转换)
 */
public class Invitation {

    /**
     * Held as text, unlike the Integer subprojectid of Subproject, so callers convert it
     * themselves.
     */
    private String subProjectID;
    private String offer;
    private String describe;
    private String checklist_ids;  // 附带文件清单的编号, 逗号分隔

    public String getSubProjectID() {
        return subProjectID;
    }

    public void setSubProjectID(String subProjectID) {
        this.subProjectID = subProjectID;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getChecklist_ids() {
        return checklist_ids;
    }

    public void setChecklist_ids(String checklist_ids) {
        this.checklist_ids = checklist_ids;
    }

}
