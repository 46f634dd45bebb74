/*
 * JsonDB document in collection UserBillRecord keyed by a string id. rowId and userId tie one
 * record text to a bill row and a contractor, and ContractorRecordService reads and writes lists
 * of these.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 投标人清单行的监审记录(轮次库)
 */
@Document(collection = "UserBillRecord", schemaVersion = "1.0")
public class UserBillRecord {
  @Id
  private String id;
  private String rowId;
  private String userId;
  private String record;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getRowId() {
    return rowId;
  }

  public void setRowId(String rowId) {
    this.rowId = rowId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getRecord() {
    return record;
  }

  public void setRecord(String record) {
    this.record = record;
  }
}
