package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * The condition of a condition node: the data item its branches test. It is read from the
 * node's private data in the plan on every call.
 */
public class ConditionSpecImpl implements ConditionSpec {

  private PlanImpl _plan;
  private long _nodeId;

  /** The process instance is not needed: the condition belongs to the plan's node. */
  ConditionSpecImpl(ProcessInstance pi, PlanImpl plan, long nodeId) {
    _plan = plan;
    _nodeId = nodeId;
  }

  public String getConditionAttribute() throws ModelException {
    // A new NodeImpl is built on each call and nothing is kept, so edits to the plan's node show
    // at once.
    return new NodeImpl(_plan, _nodeId).getConditionSplitData().getConditionAttribute();
  }
}
