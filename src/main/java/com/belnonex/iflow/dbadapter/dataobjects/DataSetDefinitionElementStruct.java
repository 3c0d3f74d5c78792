package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * The definition of one data item (UDA): name, type code (see ValueElement), initial value,
 * the attribute flags and the analytics settings.
 */
public class DataSetDefinitionElementStruct implements Serializable {

  public String name;
  /**
   * A DataTypeEnum code, for example 9 for Date.
   */
  public int type;
  public String value;
  public int attribute;
  public String extendedAttributes;
  public String cubeNames;
  public String aggregates;
  public boolean isDimension;
  public boolean isMeasure;
  public boolean isReadOnly;
  public boolean isWorkItemUDA;
  public boolean isUdaTracking;

  /**
   * The remaining fields keep their defaults: 0, false or null.
   */
  public DataSetDefinitionElementStruct(String name, int type, String value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  /**
   * @return a copy of this element
   */
  public Object cloneStruct() {
    // Returns Object, so callers must cast.
    return StructUtil.deepCopy(this);
  }
}
