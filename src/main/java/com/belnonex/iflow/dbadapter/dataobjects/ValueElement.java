package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A value as text with its type code: 0 boolean, 1 string, 2 integer, 3 float, 4 long,
 * 8 BigDecimal, 9 date (milliseconds).
 */
public class ValueElement implements Serializable {

  /**
   * Fixed, so ValueElements stored serialized stay readable after compatible changes to the class.
   */
  private static final long serialVersionUID = 1L;

  public String value;
  public int type;

  public boolean equals(Object obj) {
    if (!(obj instanceof ValueElement)) {
      return false;
    }
    ValueElement other = (ValueElement) obj;
    // The text is compared exactly: "1.0" and "1" of type 3 are not equal.
    return type == other.type && (value == null ? other.value == null : value.equals(other.value));
  }

  public int hashCode() {
    return 31 * type + (value == null ? 0 : value.hashCode());
  }
}
