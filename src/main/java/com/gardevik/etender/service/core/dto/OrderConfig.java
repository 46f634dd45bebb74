/*
 * Sort setting: orderModel takes one of the three mode constants, alongside the user columns.
 */
package com.gardevik.etender.service.core.dto;

import java.util.List;

public class OrderConfig {
  public static int TIME_MODEL = 0, ASC_MODEL = 1, DESC_MODEL = 2;
  public int orderModel;
  public List<UserColName> userColumns;
}
