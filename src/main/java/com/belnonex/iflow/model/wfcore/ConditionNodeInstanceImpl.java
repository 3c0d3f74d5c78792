package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of a condition split (type 5).
 */
public class ConditionNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * Adds nothing to NodeInstanceImpl; the subclass marks the node type.
     */
    ConditionNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
