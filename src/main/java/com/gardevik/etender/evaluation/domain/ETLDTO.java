/*
 * Tracks the state of one project transfer in the proejctETLStatus collection, keyed by the source
 * project id and naming the target project. The status field holds one of the codes listed in its
 * comment. The two-argument constructor leaves status at 0.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

@Document(collection = "proejctETLStatus", schemaVersion = "1.0")
public class ETLDTO {
  /**
   * 请求状态
   * 0 还未请求、1 正在请求、2 请求失败、3 请求成功
   * */
  public int status;
  
  /**
   * Because the source project is the key, two transfers from the same source resolve to the same
   * record id.
   */
  @Id
  public int sourcePorjectId;
  
  public int targetProjectId;
  
  public ETLDTO() {
  
  }
  
  public ETLDTO(int sourcePorjectId , int targetProjectId) {
    this.sourcePorjectId = sourcePorjectId;
    this.targetProjectId = targetProjectId;
  }
  
  public ETLDTO(int sourcePorjectId , int targetProjectId, int status) {
    this.sourcePorjectId = sourcePorjectId;
    this.targetProjectId = targetProjectId;
    this.status = status;
  }
  
  public int getStatus() {
    return status;
  }
  
  public void setStatus(int status) {
    this.status = status;
  }
  
  public int getSourcePorjectId() {
    return sourcePorjectId;
  }
  
  public void setSourcePorjectId(int sourcePorjectId) {
    this.sourcePorjectId = sourcePorjectId;
  }
  
  public int getTargetProjectId() {
    return targetProjectId;
  }
  
  public void setTargetProjectId(int targetProjectId) {
    this.targetProjectId = targetProjectId;
  }
}
