/*
 * Carries the metadata of one inquiry attachment: uploader, subproject, three forms of the file
 * name and a size. No field is derived from another.
 */
package com.gardevik.etender.dto;

/**
 * 询价附件
 */
public class AttachMent {

    private String uid;  // 上传附件的用户
    private String sid;  // 分包工程 id
    private String fileName;
    /**
     * Set independently of fileName and fileURLName; nothing here converts between them, so
     * callers must keep the three names consistent.
     */
    private String fileNameDecoded;
    private String fileURLName;  // URL 编码的文件名
    /**
     * Held as a String, so a caller needing a number must parse it.
     */
    private String fileSize;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNameDecoded() {
        return fileNameDecoded;
    }

    public void setFileNameDecoded(String fileNameDecoded) {
        this.fileNameDecoded = fileNameDecoded;
    }

    public String getFileURLName() {
        return fileURLName;
    }

    public void setFileURLName(String fileURLName) {
        this.fileURLName = fileURLName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

}
