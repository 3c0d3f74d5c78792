package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * The data item (UDA) definitions of a plan or of an activity.
 */
public class DataSetDefinitionStruct implements Serializable {

  /**
   * The id of the owning plan or activity. createProcessDefinition sets it when the plan gets a
   * new id.
   */
  public long definitionId;
  public DataSetDefinitionElementStruct[] elements;
}
