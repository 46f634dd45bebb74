/*
 * JsonDB document in collection MutiRounds keyed by an int id, with name, creation time text, a
 * soft-delete flag, display order and type; accessors are its only behavior.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

/**
 * 评标轮次(工程库)
 */
@Document(collection = "MutiRounds", schemaVersion = "1.0")
public class MutiRounds {
  /**
   * 普通轮次
   */
  public static final int NORMAL_TYPE = 0;
  /**
   * 价格对比的自定义对比轮次
   */
  public static final int COMPARE_PRICE_TYPE = 1;

  @Id
  private int id;
  private String name;
  private String createTime;
  /**
   * A new round starts as not deleted, but as a Boolean the flag can still be set to null.
   */
  private Boolean logicdelete = false;
  private int orderId;
  /**
   * Defaults to 0, which equals NORMAL_TYPE, so a round created without setType counts as normal.
   */
  private int type;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getOrderId() {
    return orderId;
  }

  public void setOrderId(int orderId) {
    this.orderId = orderId;
  }

  public Boolean getLogicdelete() {
    return logicdelete;
  }

  public void setLogicdelete(Boolean logicdelete) {
    this.logicdelete = logicdelete;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCreateTime() {
    return createTime;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }
}
