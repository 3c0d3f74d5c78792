package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelInternalException;

/**
 * A node of a process instance: the plan node's definition as the instance holds it, plus its run
 * state.
 */
public interface NodeInstance extends Node {

  /**
   * Distinct from getNodeId, which gives the plan node this instance was made from.
   */
  long getNodeInstanceId();

  int getState();

  ArrowInstance[] getOutgoingArrowInstances();

  /** The id of the process instance this node started, for a sub-process node. */
  long getSubProcessId() throws ModelInternalException;
}
