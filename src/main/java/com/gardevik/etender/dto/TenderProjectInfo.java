/*
 * Plain data holder for an uploaded tender project: owner and contact details, project ids and
 * version strings, old and new project records, and integer codes for sum, area, type and source.
 */
package com.gardevik.etender.dto;

import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;

public class TenderProjectInfo {
	
	public User user;//用户信息
	
	public String name ;//项目的名字
	
	public String projectguid;
	
	public Integer projectid;
	
	public String datetime;
	
	public String userName;//用户的名字
	
	public String companyName;//公司名字
	
	public String phone;//用户的电话
	
	public String email;//用户的邮箱
	
	public String userInfo;//用户信息
	
	public String softVersion;//软件的版本
	
	public String version;

	public boolean isNewProject = true;//判断是传递的新项目,还是新上传的干活
	
	public Project_Query newProject;//上传的项目
	
	public Project_Query oldProject;//原有的项目
	
	public String guid;//文件guid

	public int sumType;
	
	public int areaType;//所选的面积类型
	
	public int type;
	
	public int sourceFrom;
}
