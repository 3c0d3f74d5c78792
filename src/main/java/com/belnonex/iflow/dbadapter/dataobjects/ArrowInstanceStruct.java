package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An arrow of a process instance, between two activity instances.
 */
public class ArrowInstanceStruct implements Serializable {

  public long arrowInstanceId;
  public long arrowDefinitionId;
  public long processInstanceId;
  /**
   * Both ends are activityInstanceId values, not definition ids.
   */
  public long srcActivityInstanceId;
  public long targetActivityInstanceId;
  public int state;
  public String label;
}
