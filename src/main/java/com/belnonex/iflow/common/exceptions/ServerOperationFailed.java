package com.belnonex.iflow.common.exceptions;

/**
 * Base of PrivateDataException. Like its superclass, it only passes every constructor through.
 */
public class ServerOperationFailed extends IflowException {

  public ServerOperationFailed(int errorCode) {
    super(errorCode);
  }

  public ServerOperationFailed(int errorCode, String variable) {
    super(errorCode, variable);
  }

  public ServerOperationFailed(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public ServerOperationFailed(int errorCode, Throwable cause, String variable) {
    super(errorCode, cause, variable);
  }

  public ServerOperationFailed(Throwable cause) {
    super(cause);
  }
}
