/*
 * Persistent project record in the project collection, keyed by an int id. It holds descriptive
 * metadata, the local database file path and per-user details. userInfos and userInfoUpdateTimeMap
 * share the user guid as key and must be updated together; keeping them in step is left to
 * callers. Most fields carry jsondb's @Secret annotation, while tbqProjectGUID and the public
 * fields do not. setName is the only accessor that changes its input.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;

import java.util.Map;

@Document(collection = "project", schemaVersion = "1.0")
public class Project {
  @Id
  private int id;
  @Secret
  private String name;
  @Secret
  private boolean logicdelete;
  @Secret
  private String tenderVersion;
  @Secret
  private String softVersion;
  @Secret
  private String guid;
  @Secret
  private String usergid;
  /**
   * Kept as text, so no date parsing or validation happens in this class.
   */
  @Secret
  private String createTime;
  @Secret
  private int sumType;
  @Secret
  private int areaType;

  private String tbqProjectGUID;
  // 保存数据库文件本地的路径
  @Secret
  private String dbPath;

  /**
   * 用户的信息。
   * 保存的时候记得修改userInfoUpdateTimeMap的值
   * key:为用户的guid
   * value:为用户的详细信息
   */
  public Map<String, User> userInfos;

  /**
   * 更新这个userInfos 的时间,key的意义和userInfos的key的意义一样，也是用户的guid。同样的更新userInfos的时候需要同时更新这里的值。
   */
  public Map<String, Long> userInfoUpdateTimeMap;

  /**
   * projectTree extend 的字段
   */
  public String pteInfo;

  public String getPteInfo() {
    return pteInfo;
  }

  public void setPteInfo(String pteInfo) {
    this.pteInfo = pteInfo;
  }

  public String getCreateTime() {
    return createTime;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public String getUsergid() {
    return usergid;
  }

  public void setUsergid(String usergid) {
    this.usergid = usergid;
  }

  public String getTenderVersion() {
    return tenderVersion;
  }

  public void setTenderVersion(String tenderVersion) {
    this.tenderVersion = tenderVersion;
  }

  public String getSoftVersion() {
    return softVersion;
  }

  public void setSoftVersion(String softVersion) {
    this.softVersion = softVersion;
  }

  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public int getSumType() {
    return sumType;
  }

  public void setSumType(int sumType) {
    this.sumType = sumType;
  }

  public int getAreaType() {
    return areaType;
  }

  public void setAreaType(int areaType) {
    this.areaType = areaType;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getDbPath() {
    return dbPath;
  }

  public void setDbPath(String dbPath) {
    this.dbPath = dbPath;
  }

  public String getTbqProjectGUID() {
    return tbqProjectGUID;
  }

  public void setTbqProjectGUID(String tbqProjectGUID) {
    this.tbqProjectGUID = tbqProjectGUID;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // Trims surrounding whitespace, so "  Tower A " becomes "Tower A". A null name is stored as
    // null instead of throwing.
    this.name = name == null ? null : name.trim();
  }

  
  /**
   * Uses the get prefix rather than is, unlike the boolean accessors in the other classes.
   */
  public boolean getLogicdelete() {
    return logicdelete;
  }

  public void setLogicdelete(boolean logicdelete) {
    this.logicdelete = logicdelete;
  }
}
