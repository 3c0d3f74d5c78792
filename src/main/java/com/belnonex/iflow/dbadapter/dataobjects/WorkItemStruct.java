package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A work item of an activity instance.
 */
public class WorkItemStruct implements Serializable {

  public long workItemId;
  public long activityInstanceId;
  public long processInstanceId;
  public long createdTime;
  public int state;
  public int priority;
  public String responsible;
  public String label;
  public String choice;
  /**
   * These four are not stored with the work item; reading fills them from its instance and plan,
   * blank when either is missing.
   */
  public String processInstanceLabel;
  public String processInstanceTitle;
  public String processDefinitionLabel;
  public String templateIdentifier;
}
