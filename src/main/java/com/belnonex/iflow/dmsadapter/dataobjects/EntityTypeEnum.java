package com.belnonex.iflow.dmsadapter.dataobjects;

import java.io.Serializable;

/**
 * The kinds of document store entries: a directory or a file.
 */
public final class EntityTypeEnum implements Serializable {

  private static final String[] NAMES = {"eteDIR", "eteFILE"};
  /**
   * VALUES must be declared before the constants: static fields start in text order, and each
   * constructor stores itself in VALUES.
   */
  private static final EntityTypeEnum[] VALUES = new EntityTypeEnum[NAMES.length];

  /**
   * Each constant's number is its index into NAMES and VALUES.
   */
  public static final EntityTypeEnum eteDIR = new EntityTypeEnum(0);
  public static final EntityTypeEnum eteFILE = new EntityTypeEnum(1);

  private final int value;

  private EntityTypeEnum(int value) {
    this.value = value;
    VALUES[value] = this;
  }

  public int value() {
    return value;
  }

  /**
   * @throws IllegalArgumentException for a number that names no constant
   */
  public static EntityTypeEnum from_int(int value) {
    if (value < 0 || value >= VALUES.length) {
      throw new IllegalArgumentException("EntityTypeEnum: no value " + value);
    }
    return VALUES[value];
  }

  public String toString() {
    return NAMES[value];
  }

  /**
   * Deserializing returns the shared constant, so == comparisons between constants keep working.
   */
  private Object readResolve() {
    return VALUES[value];
  }
}
