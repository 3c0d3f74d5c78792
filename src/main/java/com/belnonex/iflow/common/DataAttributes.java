package com.belnonex.iflow.common;

/**
 * The flag bits of a data item's attribute word (NameValueStruct.attribute and
 * DataSetDefinitionElementStruct.attribute).
 */
public class DataAttributes {

  /**
   * Bits combine: READ_ONLY | UDA_TRACKING is 5.
   */
  public static final int READ_ONLY = 1;

  public static final int WORKLIST_UDA = 2;

  public static final int UDA_TRACKING = 4;

  /**
   * Tests one bit; other bits of the word do not matter.
   */
  public static boolean isReadOnly(int attribute) {
    return (attribute & READ_ONLY) != 0;
  }

  public static boolean isWorkListUDA(int attribute) {
    return (attribute & WORKLIST_UDA) != 0;
  }

  public static boolean isUdaTrackable(int attribute) {
    return (attribute & UDA_TRACKING) != 0;
  }
}
