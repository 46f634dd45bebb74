/*
 * JsonDB document in collection user keyed by userid. Its fields are public and also have matching
 * getters and setters, so code can change a User either way; no field is checked or given a
 * default.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 投标人(主库)
 */
@Document(collection = "user", schemaVersion = "1.0")
public class User {
  @Id
  public String userid;
  public String email;
  public String name;
  public String company;
  public String tel;
  public String contactinfo;
  /**
   * No default here, so a new User has null rather than false; readers must handle null separately
   * from true and false.
   */
  public Boolean logicdelete;

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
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

  public String getContactinfo() {
    return contactinfo;
  }

  public void setContactinfo(String contactinfo) {
    this.contactinfo = contactinfo;
  }

  public Boolean getLogicdelete() {
    return logicdelete;
  }

  public void setLogicdelete(Boolean logicdelete) {
    this.logicdelete = logicdelete;
  }
}
