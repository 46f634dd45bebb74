/*
 * Same fields and behaviour as BillMark, but mapped to the EvaluationConfig collection with
 * DEFAULT_ID "EvaluationConfig", so that record is read as its own type. The no-arg constructor
 * fixes the id. markingDataToObject parses a JSON string with fastjson, and findFirstMarkCondition
 * returns the highest-priority condition.
 */
package com.gardevik.etender.evaluation.domain;

import com.alibaba.fastjson.JSON;
import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;

import java.util.List;
import java.util.Map;

@Document(collection = "EvaluationConfig", schemaVersion = "1.0")
public class OldBillMark {
  public static final String DEFAULT_ID = "EvaluationConfig";
  @Id
  private String id; //单例模式,id默认为DEFAULT_ID

  /**
   * 标准值	10000000000
   * 负偏离值	1
   * 正偏离值	1
   */
  public Map<String, String> benchmarkInfo;
  /**
   * 高价部件	20501
   * 高于基准价	10%
   */
  @Deprecated
  public Map<String, String> highConfig;
  /**
   * 低价部件	20501
   * 低于基准价	10%
   */
  @Deprecated
  public Map<String, String> lowConfig;

  /**
   * 按优先级排序;
   * markName 标注名称
   * type 类型（完全匹配、数学表达式、部分匹配、正则表达式 4类）
   * expression 表达式；如果type是完全匹配，数学表达表达式的话，则这个值里面存放一个json字符串
   */
  public List<MarkCondition> markConditions;
  private String markPath;  //example: b.c->yellow
  @Deprecated
  public Map<String, Map<String, String>> markData;
  /**
   * path: { index: {markPathIndex: index}, data: {markPath: color}}
   */
  public Map<String/* marking Path*/, Map<String/*index*/ , Map<String/*markPath*/, String /*color*/>>> markingData;
  /**
   * Starts false for every new instance; only the accessors below read or change it.
   */
  private boolean needInit = false;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getMarkPath() {
    return markPath;
  }

  public void setMarkPath(String markPath) {
    this.markPath = markPath;
  }

  public boolean isNeedInit() {
    return needInit;
  }

  public void setNeedInit(boolean needInit) {
    this.needInit = needInit;
  }

  public OldBillMark() {
    id = DEFAULT_ID;
  }

  /**
   * fastjson starts from the no-arg constructor, so the id stays DEFAULT_ID unless the JSON
   * supplies a different one.
   */
  public static OldBillMark markingDataToObject(String markingData) {
    return JSON.parseObject(markingData, OldBillMark.class);
  }

  /**
   * Throws NullPointerException when markConditions is null and IndexOutOfBoundsException when the
   * list is empty.
   */
  public MarkCondition findFirstMarkCondition() {
    return markConditions.get(0);
  }
}
