/*
 * Plain holder with public fields and no logic, carrying file header values together with the new
 * and old Project objects used during import.
 */
package com.gardevik.etender.evaluation.dto;

import com.gardevik.etender.evaluation.domain.Project;

/**
 * 评标文件(招标文件 / 投标人提交文件)的头信息, 以及导入时对应的新旧工程
 */
public class EvaluationProjectInfo {
    public String name;
    public String userInfo;
    public String version;
    public String projectguid;
    public Integer projectid;
    public String softVersion;
    public String datetime;
    public String usergid;
    public String userId;
    public int sumType;
    public int areaType;
    public String guid;
    public int type;
    /**
     * Defaults to true, so a new instance counts as a new project until changed.
     */
    public boolean isNewProject = true;
    public Project newProject;
    public Project oldProject;
    public String companyName;
    public String email;
    public String userName;
    public String phone;
    public int sourceFrom;
}
