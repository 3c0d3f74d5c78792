package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of a chained process node (type 9).
 */
public class ChainedProcessNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * Adds nothing to NodeInstanceImpl; the subclass marks the node type.
     */
    ChainedProcessNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
