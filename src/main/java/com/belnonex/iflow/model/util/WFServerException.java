package com.belnonex.iflow.model.util;

/**
 * A ModelException subtype with the same constructors, so callers can catch it on its own.
 */
public class WFServerException extends ModelException {

  public WFServerException(int errorCode) {
    super(errorCode);
  }

  public WFServerException(int errorCode, String variable) {
    super(errorCode, variable);
  }

  public WFServerException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public WFServerException(Throwable cause, int errorCode, String variable) {
    super(cause, errorCode, variable);
  }

  public WFServerException(Throwable cause) {
    super(cause);
  }
}
