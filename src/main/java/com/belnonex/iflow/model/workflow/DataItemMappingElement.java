package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * One data mapping of a sub-process or chained-process node: a data item of the parent process
 * and one of the child process, copied to the child (input) and/or back (output).
 */
public interface DataItemMappingElement {

  String getParentDataItemName() throws ModelException;

  String getChildDataItemName() throws ModelException;

  /**
   * Input and output can both be true; then the value goes to the child and comes back.
   */
  boolean isInput() throws ModelException;

  boolean isOutput() throws ModelException;
}
