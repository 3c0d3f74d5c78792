package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * The kinds of database objects: the element types that produce and consume events
 * (ProcessType, ActivityType, ArrowType, TimerType) and the kinds that ids are allocated for.
 */
public final class DbObjectTypeEnum implements Serializable {

  /**
   * The index in this array must equal each constant's number. toString, createFromString and
   * from_int all rely on that.
   */
  private static final String[] NAMES = {"ProcessType", "ActivityType", "ArrowType", "TimerType",
      "ProcessDefinition", "ActivityDefinition", "ArrowDefinition", "ProcessTimer", "ActivityTimer",
      "ProcessInstance", "ActivityInstance", "TimerInstance", "WorkItem", "History", "ProcessDataSet"};
  /**
   * Must be declared before the constants, since each constructor writes into it while static
   * initialisation runs.
   */
  private static final DbObjectTypeEnum[] VALUES = new DbObjectTypeEnum[NAMES.length];

  public static final DbObjectTypeEnum ProcessType = new DbObjectTypeEnum(0);
  public static final DbObjectTypeEnum ActivityType = new DbObjectTypeEnum(1);
  public static final DbObjectTypeEnum ArrowType = new DbObjectTypeEnum(2);
  public static final DbObjectTypeEnum TimerType = new DbObjectTypeEnum(3);
  public static final DbObjectTypeEnum ProcessDefinition = new DbObjectTypeEnum(4);
  public static final DbObjectTypeEnum ActivityDefinition = new DbObjectTypeEnum(5);
  public static final DbObjectTypeEnum ArrowDefinition = new DbObjectTypeEnum(6);
  public static final DbObjectTypeEnum ProcessTimer = new DbObjectTypeEnum(7);
  public static final DbObjectTypeEnum ActivityTimer = new DbObjectTypeEnum(8);
  public static final DbObjectTypeEnum ProcessInstance = new DbObjectTypeEnum(9);
  public static final DbObjectTypeEnum ActivityInstance = new DbObjectTypeEnum(10);
  public static final DbObjectTypeEnum TimerInstance = new DbObjectTypeEnum(11);
  public static final DbObjectTypeEnum WorkItem = new DbObjectTypeEnum(12);
  public static final DbObjectTypeEnum History = new DbObjectTypeEnum(13);
  public static final DbObjectTypeEnum ProcessDataSet = new DbObjectTypeEnum(14);

  private final int value;

  /**
   * Each constant registers itself at its own number. A new constant also needs its name at that
   * index in NAMES.
   */
  private DbObjectTypeEnum(int value) {
    this.value = value;
    VALUES[value] = this;
  }

  public int value() {
    return value;
  }

  /**
   * @throws IllegalArgumentException for a number that names no constant
   */
  public static DbObjectTypeEnum from_int(int value) {
    // Every number in range has a constant, so only the range is checked.
    if (value < 0 || value >= VALUES.length) {
      throw new IllegalArgumentException("DbObjectTypeEnum: no value " + value);
    }
    return VALUES[value];
  }

  /**
   * @return the constant whose name is the text, or null when there is none (also for "" and null)
   */
  public static DbObjectTypeEnum createFromString(String name) {
    for (int i = 0; i < NAMES.length; i++) {
      // The receiver is never null, so a null name finds nothing. Matching is case-sensitive:
      // "processtype" gives null.
      if (NAMES[i].equals(name)) {
        return VALUES[i];
      }
    }
    return null;
  }

  public String toString() {
    return NAMES[value];
  }

  /**
   * Returns the shared constant after deserialisation, so == comparisons still hold.
   */
  private Object readResolve() {
    return VALUES[value];
  }
}
