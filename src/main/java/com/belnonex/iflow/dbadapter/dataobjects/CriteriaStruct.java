package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * One condition of a database selection: field, SQL operator and value. The value is SQL text
 * (a quoted literal, a number or a column such as ActivityInstance.activityInstanceId).
 */
public class CriteriaStruct implements Serializable {

  public String field;
  public String sqlOperator;
  /**
   * Used as SQL text, so a string literal must carry its own quotes. A bare column name compares
   * against that column.
   */
  public String value;

  public CriteriaStruct() {
  }

  public CriteriaStruct(String field, String sqlOperator, String value) {
    this.field = field;
    this.sqlOperator = sqlOperator;
    this.value = value;
  }

  public String toString() {
    // Joins the parts with single spaces. For example ("state", "=", "5") gives "state = 5", and a
    // null part shows as "null".
    return field + " " + sqlOperator + " " + value;
  }
}
