package com.belnonex.iflow.model.util;

/**
 * A ModelException subtype with the same constructors, so callers can catch it apart from the
 * others.
 */
public class ModelInternalException extends ModelException {

  public ModelInternalException(int errorCode) {
    super(errorCode);
  }

  public ModelInternalException(int errorCode, String variable) {
    super(errorCode, variable);
  }

  public ModelInternalException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public ModelInternalException(Throwable cause, int errorCode, String variable) {
    super(cause, errorCode, variable);
  }

  public ModelInternalException(Throwable cause) {
    super(cause);
  }
}
