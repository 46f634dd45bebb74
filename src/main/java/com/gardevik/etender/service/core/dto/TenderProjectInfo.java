/*
 * Holds details of an imported tender book and its uploading user: identifiers, time and version
 * text, the old and new stored project records, and the user's contact fields. isNewProject starts
 * true.
 */
package com.gardevik.etender.service.core.dto;

import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;

/**
 * 导入招标书相关信息
 */
public class TenderProjectInfo {

    //////////////
    //tenderbook//
    //////////////
    public User user;

    public String name;

    public String projectguid;

    public String guid;

    public String datetime;

    public String version;

    public int type;

    //导入或更新后的对象
    public Project_Query newProject;

    //旧对象
    public Project_Query oldProject;

    //是否是新增项目
    public boolean isNewProject = true;

    public Integer projectid;

    /////////
    //userb//
    /////////
    public String userName;

    public String userInfo;

    public String phone;

    public String email;

    public String companyName;

    public String softVersion;

}
