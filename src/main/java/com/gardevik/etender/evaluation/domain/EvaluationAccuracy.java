/*
 * Settings document in the EvaluationAccuracy collection holding per-key rounding modes and
 * decimal scales. initFormater turns the scales map into cached DecimalFormat objects and matching
 * zero strings. getFormater and getFormaterZero return null until initFormater has run, and they
 * reflect scales only as they stood at the last call. createOne returns an instance with empty
 * maps and a null id.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.Map;

@Document(collection = "EvaluationAccuracy", schemaVersion = "1.0")
public class EvaluationAccuracy {
  public static final String DEFAULT_ID = "EvaluationAccuracy";
  @Id
  private String id;

  /**
   * 舍入模式(单价1，合价2，工程量3，总价4)
   */
  public Map<String, Integer> roundingModes;

  /**
   * 精度(单价1，合价2，工程量3，总价4)
   */
  public Map<String, Integer>  scales;

  /**
   * Built only by initFormater, with the same keys as scales; it has no setter, and no other code
   * here writes it.
   */
  private Map<String, DecimalFormat> format;
  private Map<String, String> formatZero;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * 获取舍入模式，不论key为何值，固定返回4
   */
  public int getValueOfRoundingModes(String key) {
    return 4;
  }

  /**
   * 初始化格式化工具
   */
  public void initFormater() {
    // Null or empty scales leave any format maps from an earlier call untouched.
    if (scales != null && scales.size() > 0) {
      format = Maps.newHashMap();
      formatZero = Maps.newHashMap();
      for (Map.Entry<String, Integer> en : scales.entrySet()) {
        // A scale of 2 builds the pattern and zero string "0.00", so 1.5 formats as "1.50". A
        // negative scale adds no entry, so lookups for that key return null.
        if (en.getValue() > 0) {
          String fs = "0.";
          String fz = "0.";
          for (int i = 0; i < en.getValue(); i++) {
            fs += "0";
            fz += "0";
          }
          format.put(en.getKey(), new DecimalFormat(fs));
          formatZero.put(en.getKey(), fz);
        } else if (en.getValue() == 0) {
          String fs = "0";
          String fz = "0";
          format.put(en.getKey(), new DecimalFormat(fs));
          formatZero.put(en.getKey(), fz);
        }
      }
    }
  }

  /**
   * 获取格式化
   */
  public DecimalFormat getFormater(String key) {
    if (format != null) {
      return format.get(key);
    }
    return null;
  }

  /**
   * 获取格式化
   */
  public String getFormaterZero(String key) {
    if (formatZero != null) {
      return formatZero.get(key);
    }
    return null;
  }

  /**
   * 获取精度值
   * @return 精度值，没有时为-1
   */
  public int getValueOfScales(String key) {
    // Checking containsKey first is what produces -1 for unknown keys. A key mapped to a null
    // value would still throw NullPointerException when unboxed.
    if (scales != null && scales.containsKey(key)) {
      return scales.get(key);
    }
    return -1;
  }

  /**
   * The id stays null. Because scales starts empty, initFormater builds nothing until entries are
   * added.
   */
  public static EvaluationAccuracy createOne() {
    EvaluationAccuracy accuracy = new EvaluationAccuracy();
    accuracy.roundingModes = Maps.newHashMap();
    accuracy.scales = Maps.newHashMap();
    return accuracy;
  }
}
