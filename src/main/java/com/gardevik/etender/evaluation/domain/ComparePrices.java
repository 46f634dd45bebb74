/*
 * Single-flag document in the ComparePrices collection whose only data is comparePricesStatus,
 * read and written through plain accessors.
 */
package com.gardevik.etender.evaluation.domain;

import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;

@Document(collection = "ComparePrices", schemaVersion = "1.0")
public class ComparePrices {
  public static final String DEFAULT_ID = "ComparePrices";
  /**
   * No constructor or initializer assigns DEFAULT_ID, so id is null until a caller sets it.
   */
  @Id
  private String id;

  private boolean comparePricesStatus;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isComparePricesStatus() {
    return comparePricesStatus;
  }

  public void setComparePricesStatus(boolean comparePricesStatus) {
    this.comparePricesStatus = comparePricesStatus;
  }
}
