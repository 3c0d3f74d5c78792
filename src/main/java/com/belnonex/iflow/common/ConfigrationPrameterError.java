package com.belnonex.iflow.common;

/**
 * One problem found in the settings file by BpmProperties.verifyPropertiesFile.
 */
public class ConfigrationPrameterError {

  /** A key that the settings list as obsolete. */
  public static final int OBSOLETE = 1;
  /** A key that stands more than once in the file. */
  public static final int DUPLICATED = 2;
  /** A key that no component reads. */
  public static final int UNRECOGNIZED = 3;

  /**
   * One of OBSOLETE, DUPLICATED or UNRECOGNIZED.
   */
  private int type;
  private String propertyName;
  /**
   * Counted from 1; the line where the entry begins.
   */
  private int lineNo;

  public ConfigrationPrameterError(int type, String propertyName, int lineNo) {
    this.type = type;
    this.propertyName = propertyName;
    this.lineNo = lineNo;
  }

  public int getType() {
    return type;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public int getLineNo() {
    return lineNo;
  }
}
