/*
 * Holds an uploaded project's identity, owner and old and new project records. It offers a check
 * that the required identity fields are set and an MD5 fingerprint of a JSON payload.
 */
package com.gardevik.etender.dto;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;
import com.google.common.hash.Hashing;

public class TBQProjectInfo {
	
	public User user;
	
	public String name ;//项目的名字

	public int tbqProjectID;
	
	public byte accuracy;
	
	public String tbqProjectGUID;
	
	public String md5;//用来判断数据是否要更新
	
	public boolean isNewProject = true;//判断是传递的新项目,还是新上传的干活
	
	public Project_Query newProject;//上传的项目
	
	public Project_Query oldProject;//原有的项目
	
	public boolean valid(){
		// A zero tbqProjectID counts as missing, just like a null name, GUID or md5.
		if(name==null||tbqProjectID==0||tbqProjectGUID==null||md5==null){
			return false;
		}else{
			return true;
		}
	}
	
	public void md5(JSONObject jsonObj){
		// Stores the lowercase hex MD5 of the object's JSON text, taking its bytes in the platform
		// default charset.
		this.md5 = Hashing.md5().hashBytes(jsonObj.toJSONString().getBytes()).toString();
	}
}
