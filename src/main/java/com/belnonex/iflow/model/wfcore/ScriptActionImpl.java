package com.belnonex.iflow.model.wfcore;

/**
 * The timer action that runs a script (type 2).
 */
public class ScriptActionImpl extends TimerActionImpl {

  /**
   * The type is passed on as given and not checked against 2.
   */
  ScriptActionImpl(int type) {
    super(type);
  }
}
