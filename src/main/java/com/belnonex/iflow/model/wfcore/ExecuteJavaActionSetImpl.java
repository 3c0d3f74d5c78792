package com.belnonex.iflow.model.wfcore;

/**
 * The timer action that runs a Java action set (type 5).
 */
public class ExecuteJavaActionSetImpl extends TimerActionImpl {

  /**
   * The caller passes the action type, 5 for this class; it is not checked here.
   */
  ExecuteJavaActionSetImpl(int type) {
    super(type);
  }
}
