package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An activity (node) of a plan. activityTypeId is the node type (4 = AND join).
 */
public class ActivityDefinitionStruct implements Serializable {

  public long activityDefinitionId;
  /**
   * createProcessDefinition overwrites this when the plan is given a new id.
   */
  public long processDefinitionId;
  public long activityTypeId;
  public long subProcessDefinitionId;
  public String label;
  public String description;
  public String customNodeType;
  /**
   * Null or whitespace-only means no VALID_ROLE flag for instances of this activity.
   */
  public String role;
  public String bodyScript;
  public String epilogueScript;
  public String roleScript;
  public String bodyJavaActionSet;
  public String epilogueJavaActionSet;
  public String roleJavaActionSet;
  public String subProcessDefinitionName;
  public String subProcessDefinitionURI;
  public boolean inTxn;
  public int posX;
  public int posY;
  public byte[] privateData;
  public byte[] formPath;
  public DataSetDefinitionStruct dataset;
  /**
   * Null and empty both mean no TIMERS flag in ActivityFlags.flagsOf.
   */
  public ActivityTimerDefinitionStruct[] timerDefinitions;
  public TriggerDefinitionStruct[] triggerDefinitions;

  /**
   * @return a deep copy of this activity definition
   */
  public ActivityDefinitionStruct cloneStruct() {
    // The cast relies on StructUtil.deepCopy returning the same class it was given.
    return (ActivityDefinitionStruct) StructUtil.deepCopy(this);
  }
}
