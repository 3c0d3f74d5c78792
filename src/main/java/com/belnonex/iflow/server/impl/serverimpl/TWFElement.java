package com.belnonex.iflow.server.impl.serverimpl;

/**
 * Base of the server objects that have an id of their own (process definitions and instances).
 */
public abstract class TWFElement {

    protected long twfElementId;

    public long getTWFElementId() {
        return twfElementId;
    }
}
