/*
 * JsonDB document in collection IDs keyed by table name. index is a plain int counter that starts
 * at 0 and changes only through setIndex; nothing here increments it.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 自增id表: 每个表名一行, index 为该表已分配的最大id
 * (集合名至少 3 个字符: jsondb-core 写文件时用集合名作 File.createTempFile 的前缀)
 */
@Document(collection = "IDs", schemaVersion = "1.0")
public class ID {
  @Id
  private String tableName;

  private int index;

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
