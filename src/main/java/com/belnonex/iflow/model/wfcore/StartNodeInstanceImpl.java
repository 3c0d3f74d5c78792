package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of a start node (type 0).
 */
public class StartNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * The constructor is package-private, so only classes in wfcore create start node instances.
     */
    StartNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
