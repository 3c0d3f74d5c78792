package com.belnonex.iflow.common.exceptions;

import com.belnonex.iflow.common.ErrorMessage;

import java.util.List;
import java.util.Vector;

/**
 * Base of the server's coded exceptions. The message text is the ErrorMessage
 * text of the code, with each {n} marker replaced by parameter n.
 */
public class IflowException extends Exception {

  protected int errorCode;
  /**
   * Parameter n replaces the marker {n} in the message text.
   */
  protected Vector params = new Vector();
  /** What the message names as its cause: none for a coded exception that only passes one on. */
  private Throwable detail;

  public IflowException(int errorCode) {
    this.errorCode = errorCode;
  }

  public IflowException(int errorCode, String variable) {
    this(errorCode);
    setParam(0, variable);
  }

  public IflowException(int errorCode, Throwable cause) {
    // super(cause) also sets Throwable's own message, but getMessage below builds the text from
    // the code and parameters instead.
    super(cause);
    detail = cause;
    this.errorCode = errorCode;
  }

  public IflowException(int errorCode, Throwable cause, String variable) {
    this(errorCode, cause);
    setParam(0, variable);
  }

  /** Wraps another exception; a coded one passes on its code and parameters. */
  public IflowException(Throwable cause) {
    // When a coded exception is wrapped, its code, parameters and detail are copied. The message
    // text stays the same, and the wrapped exception itself is not named in it.
    super(cause);
    if (cause instanceof IflowException) {
      errorCode = ((IflowException) cause).errorCode;
      params.addAll(((IflowException) cause).params);
      detail = ((IflowException) cause).detail;
    } else {
      detail = cause;
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Missing lower parameters are filled with "". Setting index 2 first leaves {0} and {1} empty.
   */
  public void setParam(int index, String value) {
    while (params.size() <= index) params.add("");
    params.set(index, value);
  }

  public void setParam(int index, long value) {
    setParam(index, Long.toString(value));
  }

  public String getMessage() {
    // Code 0 with a cause is what wrapping a non-coded exception gives. The message is then just
    // the cause's own text.
    if (errorCode == 0 && getCause() != null) return getCause().toString();
    return format(errorCode, params, detail);
  }

  /** The text of a code with its parameters set, followed by the cause if there is one. */
  public static String format(int errorCode, List params, Throwable cause) {
    String text = ErrorMessage.getErrorString(errorCode);
    for (int i = 0; i < params.size(); i++) {
      // String.replace is literal, so '$' or '\' in a parameter is not read as regex syntax.
      text = text.replace("{" + i + "}", String.valueOf(params.get(i)));
    }
    // Markers that have no parameter are removed. With two parameters, a "{3}" in the text simply
    // disappears.
    text = text.replaceAll("\\{\\d+\\}", "");
    // The cause is appended in brackets, for example " [java.io.IOException: disk full]".
    if (cause != null) text = text + " [" + cause + "]";
    return text;
  }
}
