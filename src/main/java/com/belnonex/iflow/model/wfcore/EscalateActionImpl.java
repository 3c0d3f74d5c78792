package com.belnonex.iflow.model.wfcore;

/**
 * The timer action that escalates the work items to other users or groups (type 3).
 */
public class EscalateActionImpl extends TimerActionImpl {

  /**
   * The caller passes the action type, 3 for this class; it is not checked here.
   */
  EscalateActionImpl(int type) {
    super(type);
  }
}
