package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * The type codes of data item values (see ValueElement): 0 Boolean, 1 String, 2 Integer,
 * 3 Float, 4 Long, 8 BigDecimal, 9 Date.
 */
public final class DataTypeEnum implements Serializable {

  /**
   * Indexed by type code. Codes 5, 6 and 7 have a null name and no constant.
   */
  private static final java.lang.String[] NAMES = {"Boolean", "String", "Integer", "Float", "Long", null, null,
      null, "BigDecimal", "Date"};
  /**
   * Must be declared before the constants. Static initialisers run in order, and each constructor
   * writes into this array.
   */
  private static final DataTypeEnum[] VALUES = new DataTypeEnum[NAMES.length];

  public static final DataTypeEnum Boolean = new DataTypeEnum(0);
  public static final DataTypeEnum String = new DataTypeEnum(1);
  public static final DataTypeEnum Integer = new DataTypeEnum(2);
  public static final DataTypeEnum Float = new DataTypeEnum(3);
  public static final DataTypeEnum Long = new DataTypeEnum(4);
  public static final DataTypeEnum BigDecimal = new DataTypeEnum(8);
  public static final DataTypeEnum Date = new DataTypeEnum(9);

  private final int value;

  private DataTypeEnum(int value) {
    this.value = value;
    VALUES[value] = this;
  }

  public int value() {
    return value;
  }

  /**
   * @throws IllegalArgumentException for a number that is no type code
   */
  public static DataTypeEnum from_int(int value) {
    // Rejects out-of-range codes and the gaps 5 to 7, so for example from_int(6) throws.
    if (value < 0 || value >= VALUES.length || VALUES[value] == null) {
      throw new IllegalArgumentException("DataTypeEnum: no value " + value);
    }
    return VALUES[value];
  }

  public java.lang.String toString() {
    return NAMES[value];
  }

  /**
   * Returns the shared constant after deserialisation, so == comparisons still hold for values
   * that were serialised.
   */
  private Object readResolve() {
    return VALUES[value];
  }
}
