package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of an exit node (type 1).
 */
public class ExitNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * Package-private, so exit node instances are created only within this package.
     */
    ExitNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
