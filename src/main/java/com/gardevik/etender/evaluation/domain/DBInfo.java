/*
 * JsonDB document in collection DBInfo keyed by a string id; version is an int, so it reads 0
 * until setVersion is called.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 主库信息: version 为数据库已升级到的版本
 */
@Document(collection = "DBInfo", schemaVersion = "1.0")
public class DBInfo {
  @Id
  private String id;

  private int version;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }
}
