/*
 * JsonDB document in collection ShowCont. DEFAULT_ID gives a fixed id string, and contInfos is a
 * public list of per-user entries, each with a show flag, user id and user name.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

import java.util.List;

@Document(collection = "ShowCont", schemaVersion = "1.0")
public class ShowCont {
  public static final String DEFAULT_ID = "ShowCont";
  @Id
  private String id;

  public List<EvaluationShowContInfo> contInfos;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public static class EvaluationShowContInfo {
    public boolean show;
    public String userId;
    public String userName;
  }
}
