package com.belnonex.iflow.model.workflow;

import java.io.Serializable;

/**
 * The result of processing an external trigger event on the server: the process instances the
 * event started, and those on which it made a choice.
 */
public class TriggerResult implements Serializable {

  private long[] startedProcessInstanceIds;
  private long[] choiceProcessInstanceIds;

  /**
   * The arrays are kept and returned as given, not copied, so a change to them shows through.
   */
  public TriggerResult(long[] startedProcessInstanceIds, long[] choiceProcessInstanceIds) {
    this.startedProcessInstanceIds = startedProcessInstanceIds;
    this.choiceProcessInstanceIds = choiceProcessInstanceIds;
  }

  public long[] getStartedProcessInstanceIds() {
    return startedProcessInstanceIds;
  }

  public long[] getChoiceProcessInstanceIds() {
    return choiceProcessInstanceIds;
  }
}
