package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;

/**
 * Base of the arrow types. The nodes run an arrow at once, in their own step, when they
 * activate it; the arrow adds its results to the node's EventSet.
 */
public abstract class ArrowType extends WFElement {

    /**
     * Only name and type are passed on; the description and the flags are dropped.
     */
    public ArrowType(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
        super(name, type);
    }

    /**
     * Handles one event sent to an arrow instance (consumerId) of the event's process instance.
     *
     * @return result, with what the arrow produced added
     */
    public abstract EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection, EventSet result)
            throws ServerOperationFailed;
}
