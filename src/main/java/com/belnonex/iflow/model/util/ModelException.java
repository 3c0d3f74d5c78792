package com.belnonex.iflow.model.util;

import com.belnonex.iflow.common.exceptions.IflowException;

import java.util.Vector;

/**
 * Root of the client model's coded exceptions; the message is the ErrorMessage
 * text of the code with its parameters set.
 */
public class ModelException extends Exception {

  protected int errorCode;
  protected Vector params = new Vector();
  /** What the message names as its cause: none for a coded exception that only passes one on. */
  private Throwable detail;

  public ModelException(long errorCode) {
    // Codes are kept as int; the long given here is narrowed.
    this.errorCode = (int) errorCode;
  }

  public ModelException(long errorCode, String variable) {
    this(errorCode);
    setParam(0, variable);
  }

  public ModelException(long errorCode, Throwable cause) {
    super(cause);
    detail = cause;
    this.errorCode = (int) errorCode;
  }

  public ModelException(Throwable cause, long errorCode, String variable) {
    this(errorCode, cause);
    setParam(0, variable);
  }

  /** Wraps another exception; a coded one passes on its code and message. */
  public ModelException(Throwable cause) {
    super(cause);
    detail = cause;
    // Takes the code, parameters and detail, so the wrapper's message reads the same as the
    // wrapped one's.
    if (cause instanceof ModelException) {
      errorCode = ((ModelException) cause).errorCode;
      params.addAll(((ModelException) cause).params);
      detail = ((ModelException) cause).detail;
    } else if (cause instanceof IflowException) {
      // From a server exception only the code is taken; no parameters are copied.
      errorCode = ((IflowException) cause).getErrorCode();
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Pads with empty strings up to the index, so parameters may be set in any order: setParam(2,
   * "x") on an empty list gives "", "", "x".
   */
  public void setParam(int index, String value) {
    while (params.size() <= index) params.add("");
    params.set(index, value);
  }

  public void setParam(int index, long value) {
    setParam(index, Long.toString(value));
  }

  public String getMessage() {
    // Code 0 with a cause means an uncoded wrapper, so the cause's own message is shown.
    if (errorCode == 0 && getCause() != null) return getCause().getMessage();
    return IflowException.format(errorCode, params, detail);
  }
}
