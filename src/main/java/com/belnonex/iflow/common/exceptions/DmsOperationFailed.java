package com.belnonex.iflow.common.exceptions;

/**
 * Adds nothing to IflowException. Only the class marks the kind of failure, and every constructor
 * passes straight through.
 */
public class DmsOperationFailed extends IflowException {

  public DmsOperationFailed(int errorCode) {
    super(errorCode);
  }

  public DmsOperationFailed(int errorCode, String variable) {
    super(errorCode, variable);
  }

  public DmsOperationFailed(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public DmsOperationFailed(int errorCode, Throwable cause, String variable) {
    super(errorCode, cause, variable);
  }

  public DmsOperationFailed(Throwable cause) {
    super(cause);
  }
}
