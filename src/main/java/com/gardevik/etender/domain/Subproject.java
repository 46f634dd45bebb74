/*
 * Bean for one subproject row under a query project, carrying its deadline, timezone and a JSON
 * extension with an md5 value and per-email user details. The extend string is the stored form;
 * extendStrToObject parses a fresh ExtendObject and extendObjectToStr writes one back, so edits to
 * the parsed map persist only after the write-back.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * 单位工程 / 分包工程 (表 t_subproject)
 */
public class Subproject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer subprojectid;  // 主键
    private Integer queryprojectid;
    private Integer tbqsubprojectid;  // TBQ 客户端的单位工程 id
    private String name;
    private String type;  // 询价类型
    private Date endtime;  // 报价截止时间
    /**
     * A Date holds an instant with no zone, so the zone is stored beside it as text; nothing in
     * this bean applies it to endtime.
     */
    private String timezone;
    private Boolean logicdelete;
    private String createby;
    private String extend;  // JSON: ExtendObject

    public Integer getSubprojectid() {
        return subprojectid;
    }

    public void setSubprojectid(Integer subprojectid) {
        this.subprojectid = subprojectid;
    }

    public Integer getQueryprojectid() {
        return queryprojectid;
    }

    public void setQueryprojectid(Integer queryprojectid) {
        this.queryprojectid = queryprojectid;
    }

    public Integer getTbqsubprojectid() {
        return tbqsubprojectid;
    }

    public void setTbqsubprojectid(Integer tbqsubprojectid) {
        this.tbqsubprojectid = tbqsubprojectid;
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

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Boolean getLogicdelete() {
        return logicdelete;
    }

    public void setLogicdelete(Boolean logicdelete) {
        this.logicdelete = logicdelete;
    }

    public String getCreateby() {
        return createby;
    }

    public void setCreateby(String createby) {
        this.createby = createby;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    /**
     * Empty when extend is null; otherwise fastjson parses it, throwing on malformed JSON. For
     * example {} gives an object whose md5 and userInfos are both null.
     */
    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    /**
     * Null clears extend; otherwise the whole JSON is replaced, so md5 and userInfos must both be
     * set on the object being written for both to be kept.
     */
    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    public static class ExtendObject {
        public String md5;
        public Map<String, User> userInfos;  //email -> 报价人信息
    }

}
