package com.belnonex.iflow.model.util;

/**
 * A ModelException subtype with the same constructors, so callers can catch it on its own.
 */
public class WFInternalException extends ModelException {

  public WFInternalException(int errorCode) {
    super(errorCode);
  }

  public WFInternalException(int errorCode, String variable) {
    super(errorCode, variable);
  }

  public WFInternalException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public WFInternalException(Throwable cause, int errorCode, String variable) {
    super(cause, errorCode, variable);
  }

  public WFInternalException(Throwable cause) {
    super(cause);
  }
}
