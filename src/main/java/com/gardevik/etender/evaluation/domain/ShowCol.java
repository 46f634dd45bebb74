/*
 * Document in the ShowCol collection holding a list of column entries. Each entry has a visibility
 * flag, user id, column name and user name, all as public fields. The id is null until set because
 * no default is assigned.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

import java.util.List;

@Document(collection = "ShowCol", schemaVersion = "1.0")
public class ShowCol {
  public static final String DEFAULT_ID = "ShowCol";
  @Id
  private String id;

  public List<EvaluationShowColInfo> showcolInfos;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public static class EvaluationShowColInfo {
    public boolean show;
    public String userId;
    public String colName;
    public String userName;
  }
}
