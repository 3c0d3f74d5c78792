package com.belnonex.iflow.model.util;

/**
 * The rows of a list read from the server, such as a process instance's history, one at a time.
 */
public interface IflowEnumeration {

  /**
   * True while nextElement has another row to return; false at once for an empty list.
   */
  boolean hasMoreElements() throws ModelException;

  /** The next row; a history row is a Hashtable from Integer field id to value. */
  Object nextElement() throws ModelException;
}
