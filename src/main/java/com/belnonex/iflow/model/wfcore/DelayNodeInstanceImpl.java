package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of a delay node (type 8).
 */
public class DelayNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * Package-private, so node instances are created only within this package, each keyed by its
     * node instance id.
     */
    DelayNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
