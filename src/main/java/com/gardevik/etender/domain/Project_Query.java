/*
 * Bean for one inquiry project row, with plain getters and setters for each column plus a
 * JSON-backed extension. The extend string is the stored form; extendStrToObject parses it into a
 * fresh ExtendObject and extendObjectToStr writes one back, so edits to a parsed object persist
 * only after the write-back call.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * 询价项目 (表 t_project_query)
 * 同一 tbqProjectGUID 的多条记录为同一工程的各个版本 (原始版本与增补版本)
 */
public class Project_Query implements Serializable {

    /**
     * Fixed so Java serialization of the bean stays compatible when the class is recompiled with
     * new members.
     */
    private static final long serialVersionUID = 1L;

    private Integer queryprojectid;  // 主键
    private String name;
    private String userid;  // 项目所属 (总包) 用户
    private Integer tbqprojectid;  // TBQ 客户端的工程 id
    private String tbqProjectGUID;  // 工程 GUID, 列 tbq_project_guid
    private String type;  // 1: 导入的招标文件; 3: 回标文件
    private String inquiryType;
    private Byte status;  // 0..4, 见 ProjectServiceImp.getQueryProjectStatus
    private String code;
    private String floorarea;
    private String supervisor;
    private Byte accuracy;
    private Boolean logicdelete;
    private Date tbqCreatetime;
    private String createby;
    private Date createtime;
    private String updateby;
    private Date updatetime;
    private String extend;  // JSON: ExtendObject
    private Integer changeVersion;  // 变更次数 (计算所得, 不入库)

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

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public Integer getTbqprojectid() {
        return tbqprojectid;
    }

    public void setTbqprojectid(Integer tbqprojectid) {
        this.tbqprojectid = tbqprojectid;
    }

    public String getTbqProjectGUID() {
        return tbqProjectGUID;
    }

    public void setTbqProjectGUID(String tbqProjectGUID) {
        this.tbqProjectGUID = tbqProjectGUID;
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

    public Byte getStatus() {
        return status;
    }

    public void setStatus(Byte status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFloorarea() {
        return floorarea;
    }

    public void setFloorarea(String floorarea) {
        this.floorarea = floorarea;
    }

    public String getSupervisor() {
        return supervisor;
    }

    public void setSupervisor(String supervisor) {
        this.supervisor = supervisor;
    }

    public Byte getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Byte accuracy) {
        this.accuracy = accuracy;
    }

    public Boolean getLogicdelete() {
        return logicdelete;
    }

    public void setLogicdelete(Boolean logicdelete) {
        this.logicdelete = logicdelete;
    }

    public Date getTbqCreatetime() {
        return tbqCreatetime;
    }

    public void setTbqCreatetime(Date tbqCreatetime) {
        this.tbqCreatetime = tbqCreatetime;
    }

    public String getCreateby() {
        return createby;
    }

    public void setCreateby(String createby) {
        this.createby = createby;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getUpdateby() {
        return updateby;
    }

    public void setUpdateby(String updateby) {
        this.updateby = updateby;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public Integer getChangeVersion() {
        return changeVersion;
    }

    public void setChangeVersion(Integer changeVersion) {
        this.changeVersion = changeVersion;
    }

    /**
     * Returns empty when extend is null, else parses the JSON with fastjson; malformed JSON throws
     * rather than giving empty. For example {"version":2} yields version 2, sumType 0 and a null
     * addendumSubprojectIds.
     */
    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    /**
     * A null argument clears extend to null; otherwise the object's public fields are serialized
     * and replace the previous string entirely.
     */
    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    /**
     * Plain holder with public fields so fastjson can map it both ways; int fields default to 0
     * when their key is absent from the JSON, so a missing version reads as 0, below INIT_VERSION.
     */
    public static class ExtendObject {
        public static final int INIT_VERSION = 1;
        /**
         * The TYPE_ values are 0, 1 and 2; they are plain ints, so nothing stops type from holding
         * any other number.
         */
        public static final int TYPE_INIT = 0;
        public static final int TYPE_PTE = 1;
        public static final int TYPE_CHANGE = 2;

        public int version;
        public String tenderVersion;
        public String softVersion;
        public String md5;  //文件全景码
        public int sumType;
        public int areaType;
        public int type;
        /**
         * Null when the key is absent from the stored JSON, so check before iterating.
         */
        public List<Integer> addendumSubprojectIds;  //有增补的单位工程
    }

}
