package com.belnonex.iflow.model.wfcore;

/**
 * The timer action that completes the work item with a choice (type 6).
 */
public class CompleteTimerActionImpl extends TimerActionImpl {

  /**
   * The type is passed on as given; it is not checked here.
   */
  CompleteTimerActionImpl(int type) {
    super(type);
  }
}
