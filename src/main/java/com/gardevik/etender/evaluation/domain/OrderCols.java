/*
 * Document in the OrderCols collection holding a sort mode and two lists of column entries: the
 * columns in use, and all user columns. ColInfo is a flat holder whose public fields are read and
 * written directly.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

import java.util.List;

@Document(collection = "OrderCols", schemaVersion = "1.0")
public class OrderCols {
  /**
   * These are the values for orderModel. A new instance has orderModel 0, which matches
   * TIME_MODEL.
   */
  public static int TIME_MODEL = 0; //时间
  public static int ASC_MODEL = 1; //升序
  public static int DESC_MODEL = 2; //降序

  public static final String DEFAULT_ID = "OrderCols";
  /**
   * No default is assigned, so id is null until set.
   */
  @Id
  private String id;

  private int orderModel;

  /**
   * 正在使用的用户列表
   */
  public List<ColInfo> colInfos;

  /**
   * 正在使用的+未使用的用户列表
   */
  public List<ColInfo> userColumns;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getOrderModel() {
    return orderModel;
  }

  public void setOrderModel(int orderModel) {
    this.orderModel = orderModel;
  }

  public static class ColInfo {
    public boolean show;
    public String userId;
    public String colName;
    public String userName;
    public String index;

    public String indexShowName;

    public String name;

    public String companyName;
    public String phone;

    public double sumary;
    public String rank;
    public int mutiRoundId;
  }
}
