/*
 * Describes one bidder column: its index, display name, company and contact fields, plus a
 * computed total and rank.
 */
package com.gardevik.etender.evaluation.preTender.entity;

public class Contractor {
  /**
   #project_bidder.index#
   */
  public String index;

  /**
   #project_bidder.indexShowName#
   */
  public String indexShowName;

  /**
   #project_bidder.name#
   */
  public String name;

  /**
   #user.id#
   */
  public String userId;
  
  /**
   间接计算的store，自已判断（等级，合计金额，其他）
   */
  public double sumary;
  public String rank;
  public String companyName;
  public String userName;
  public String phone;


  public Contractor(String index, String name, String userId, String companyName,String phone,String userName) {
    this.index = index;
    this.name = name;
    this.userId = userId;
    this.companyName = companyName;
    this.phone = phone;
    this.userName = userName;
    // The display name starts equal to the index; sumary and rank are left at 0.0 and null.
    this.indexShowName = index;
  }

  /**
   * Each call returns a new contractor whose index and name are "pte"; genAiCoType gives index
   * "pte" a single amount column.
   */
  public static Contractor getPte() {
    return new Contractor("pte", "pte", "","","","");
  }

}
