/*
 * JsonDB document in collection UserInfo for a contractor in one round, keyed by email rather than
 * userId. The other fields are contact details, a soft-delete flag, the round id and an update
 * time text, each with a plain getter and setter.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 某一轮次的投标人(轮次库)
 */
@Document(collection = "UserInfo", schemaVersion = "1.0")
public class UserInfo {
  /**
   * Because email is the id, two entries with the same email are the same document even if their
   * userId differs.
   */
  @Id
  private String email;  //邮箱
  private String userId;
  private String name;  //联系人
  private String company;    //公司名称
  private String tel;  //联系电话
  private String contactInfo;  //地址
  /**
   * Starts as null, not false; mutiRoundId below is an int and reads 0 until set, and updateTime
   * is text with no format checked here.
   */
  private Boolean logicDelete;
  private int mutiRoundId;
  private String updateTime;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getTel() {
    return tel;
  }

  public void setTel(String tel) {
    this.tel = tel;
  }

  public String getContactInfo() {
    return contactInfo;
  }

  public void setContactInfo(String contactInfo) {
    this.contactInfo = contactInfo;
  }

  public Boolean getLogicDelete() {
    return logicDelete;
  }

  public void setLogicDelete(Boolean logicDelete) {
    this.logicDelete = logicDelete;
  }

  public int getMutiRoundId() {
    return mutiRoundId;
  }

  public void setMutiRoundId(int mutiRoundId) {
    this.mutiRoundId = mutiRoundId;
  }

  public String getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(String updateTime) {
    this.updateTime = updateTime;
  }
}
