package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of an OR node (type 6).
 */
public class OrNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * The constructor is package-private, so only classes in wfcore create OR node instances.
     */
    OrNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
