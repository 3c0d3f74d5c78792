package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

/**
 * Base of the node types. One object of a node type handles the events of all the activity
 * instances of that type: the event names the activity instance (consumerId) and carries the
 * live process instance (procInst).
 */
public abstract class ActivityType extends WFElement {

    /** The server's services (static fields). */
    protected static ServerEnvServices svcs;

    public ActivityType(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
        super(name, type);
    }

    /**
     * Handles one event sent to an activity instance of this type.
     *
     * @return what the step produced (events to queue, notifications, timers); null when the
     *         step produced nothing to post
     */
    public abstract EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection) throws ServerOperationFailed;

    public abstract int getMetaType();

    public abstract int getType();

    public abstract ActivityTypeEnum getActivityType();

    /**
     * Creates the instance of a remote sub-process on the server at url over SWAP.
     * Remote sub-processes are not available yet: the call fails with 10066.
     *
     * @return the URI of the remote instance
     */
    protected String sendSwapCreateRemoteSubProcess(String url, ProcessInstanceER procInst,
            ProcessDefinitionER procDef, ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
            long processInstanceId) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "sendSwapCreateRemoteSubProcess");
    }

    /**
     * Creates the instance of a remote sub-process on the server at url over ASAP.
     * Remote sub-processes are not available yet: the call fails with 10066.
     *
     * @return the URI of the remote instance
     */
    protected String sendAsapCreateRemoteSubProcess(String url, ProcessInstanceER procInst,
            ProcessDefinitionER procDef, ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
            long processInstanceId) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "sendAsapCreateRemoteSubProcess");
    }
}
