package com.belnonex.iflow.model.util;

/**
 * A failure of the document store as seen by the client (DMSImpl).
 */
public class DMSException extends ModelException {

  /**
   * Being a ModelException, its non-zero code appears in WindowUtil's error dialogs.
   */
  public DMSException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public DMSException(Throwable cause) {
    super(cause);
  }
}
