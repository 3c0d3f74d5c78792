package com.belnonex.iflow.common.exceptions;

/**
 * Adds nothing to IflowException. Only the class marks the kind of failure, and every constructor
 * passes straight through.
 */
public class DbOperationFailed extends IflowException {

  public DbOperationFailed(int errorCode) {
    super(errorCode);
  }

  public DbOperationFailed(int errorCode, String variable) {
    super(errorCode, variable);
  }

  public DbOperationFailed(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public DbOperationFailed(int errorCode, Throwable cause, String variable) {
    super(errorCode, cause, variable);
  }

  public DbOperationFailed(Throwable cause) {
    super(cause);
  }
}
