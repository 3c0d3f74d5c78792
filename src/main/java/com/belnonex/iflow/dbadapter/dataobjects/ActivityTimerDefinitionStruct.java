package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An activity timer of a plan; timerData holds the timer as XML.
 */
public class ActivityTimerDefinitionStruct implements Serializable {

  public long timerDefinitionId;
  public long activityDefinitionId;
  public String label;
  public String description;
  /**
   * The timer itself is only in this XML text. The other fields name and describe it.
   */
  public String timerData;
  public boolean isDueDate;
}
