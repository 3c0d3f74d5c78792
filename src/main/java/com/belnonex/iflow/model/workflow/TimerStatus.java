package com.belnonex.iflow.model.workflow;

/**
 * The state of one running timer of a process or node instance.
 */
public interface TimerStatus {

  long getTimerInstanceId();

  /**
   * The TimerDef.getId of the timer this instance runs.
   */
  long getTimerDefinitionId();

  /** The activity instance the timer runs for; -1 for a timer of the process. */
  long getActivityInstanceId();

  /** When the timer fires (or fired), in milliseconds since 1970. */
  long getDueTime();

  /** 0 while it waits, 1 once it fired or its activity closed. */
  int getIsHandled();
}
