/*
 * Mutable bean for one evaluation-page display setting, keyed by an Integer id and tied to a user
 * and a subproject; the setters store values as given, with no validation.
 */
package com.gardevik.etender.domain;

import java.util.Date;

/**
 * 评标页面的显示设置 (表 t_log, 每个用户每个分包工程一条)
 */
public class Log {

    private Integer id;  // 主键
    private String userid;
    private String subprojectId;
    /**
     * Both parts share one column, so a '#' inside either part would make splitting the value
     * ambiguous.
     */
    private String description;  // "列#区域"
    private Date createtime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(String subprojectId) {
        this.subprojectId = subprojectId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

}
