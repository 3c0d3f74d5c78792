package com.belnonex.iflow.model.wfcore;

/**
 * The timer action that sends a mail (type 1).
 */
public class SendMailActionImpl extends TimerActionImpl {

  /**
   * The type is passed on as given and not checked against 1.
   */
  SendMailActionImpl(int type) {
    super(type);
  }
}
