/*
 * Mutable bean for one attachment download record: the downloader is identified by email rather
 * than a user id, alongside the subproject, the file name and the time.
 */
package com.gardevik.etender.domain;

import java.util.Date;

/**
 * 分包商下载询价附件的记录 (表 t_quoted_file_download)
 */
public class QuotedFileDownload {

    private Integer id;  // 主键
    private Integer subProjectId;
    private String email;
    private String fileName;
    /**
     * The setter keeps the caller's Date object, so later changes to that object alter this
     * record's time.
     */
    private Date downTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSubProjectId() {
        return subProjectId;
    }

    public void setSubProjectId(Integer subProjectId) {
        this.subProjectId = subProjectId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getDownTime() {
        return downTime;
    }

    public void setDownTime(Date downTime) {
        this.downTime = downTime;
    }

}
