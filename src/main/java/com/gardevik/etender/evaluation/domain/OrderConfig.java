/*
 * Stores a sort mode, a project id and the user column list in the OrderConfig collection. Unlike
 * OrderCols, the id starts as DEFAULT_ID through its field initializer.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import com.gardevik.etender.dto.UserColName;

import java.util.List;

@Document(collection = "OrderConfig", schemaVersion = "1.0")
public class OrderConfig {
  public static int TIME_MODEL = 0; //时间
  public static int ASC_MODEL = 1; //升序
  public static int DESC_MODEL = 2; //降序

  public static final String DEFAULT_ID = "OrderConfig";
  @Id
  private String id = DEFAULT_ID; //单例模式,id默认为DEFAULT_ID

  /**
   * Defaults to 0, which matches TIME_MODEL, when never set.
   */
  private int orderModel;
  private int projectId;

  /**
   * 正在使用的+未使用的用户列表
   */
  public List<UserColName> userColumns;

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

  public int getProjectId() {
    return projectId;
  }

  public void setProjectId(int projectId) {
    this.projectId = projectId;
  }
}
