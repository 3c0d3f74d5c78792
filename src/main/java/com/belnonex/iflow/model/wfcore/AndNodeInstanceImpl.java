package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ProcessInstance;

/**
 * Node instance of an AND split or join (type 4).
 */
public class AndNodeInstanceImpl extends NodeInstanceImpl {
    /**
     * Adds nothing to NodeInstanceImpl; the subclass marks the node type.
     */
    AndNodeInstanceImpl(ProcessInstance pi, long niId) { super(pi, niId); }
}
