package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * One sort key of a database selection.
 */
public class OrderByStruct implements Serializable {

  public String field;
  /**
   * A descending list read reverses this direction.
   */
  public boolean ascending;

  public OrderByStruct() {
  }

  public OrderByStruct(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }
}
