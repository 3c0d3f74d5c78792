package com.belnonex.iflow.common.exceptions;

/**
 * Stands for an exception of a class the client may not have: its class name, code and message
 * travel as text.
 */
public class ForeignException extends Exception {

  private final String className;
  private final int code;

  /**
   * @param code the foreign error code, -1 if there is none
   * @param cause the foreign exception's own cause, or null
   */
  public ForeignException(String className, int code, String message, ForeignException cause) {
    // The cause is itself a ForeignException, so no link of the chain needs the foreign class.
    super(message, cause);
    this.className = className;
    this.code = code;
  }

  public String toString() {
    // The code is left out when it is -1. This gives "Name (42): text" or "Name: text".
    return className + (code == -1 ? "" : " (" + code + ")") + ": " + getMessage();
  }
}
