package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * An arrow between two node instances of a process instance.
 */
public interface ArrowInstance extends Arrow {

  /**
   * The id of the arrow within its process instance, as ProcessInstance.removeArrowInstance takes
   * it.
   */
  long getArrowInstanceId();

  String getName();

  NodeInstance getSourceNodeInstance() throws ModelException;
}
