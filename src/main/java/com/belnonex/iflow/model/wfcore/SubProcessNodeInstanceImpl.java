package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of a sub-process node (type 7).
 */
public class SubProcessNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * The constructor is package-private, so only classes in wfcore create sub-process node
     * instances.
     */
    SubProcessNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
