/*
 * JsonDB document in collection BaseBillRecord keyed by an int id, holding one record string; the
 * class has only getters and setters and no checks.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 标底(pte)清单行的监审记录(工程库), id 为行id
 */
@Document(collection = "BaseBillRecord", schemaVersion = "1.0")
public class BaseBillRecord {
  @Id
  private int id;
  private String record;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getRecord() {
    return record;
  }

  public void setRecord(String record) {
    this.record = record;
  }
}
