package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A process timer of a plan; timerData holds the timer as XML.
 */
public class ProcessTimerDefinitionStruct implements Serializable {

  public long timerDefinitionId;
  /**
   * Reset to the plan's new id when the plan is renumbered.
   */
  public long processDefinitionId;
  public String label;
  public String description;
  public String timerData;
}
