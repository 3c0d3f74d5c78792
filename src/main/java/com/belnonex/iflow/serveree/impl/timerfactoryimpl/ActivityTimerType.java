package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.server.impl.common.StringWrapper;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;

/**
 * The timer type of activity timers: works out when a timer of an activity fires and what it
 * does then. Activity timers are not available yet: every call fails with 10066.
 */
public class ActivityTimerType {

    public TimedEvent resolveTimerTime(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data)
            throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "ActivityTimerType.resolveTimerTime");
    }

    public TimedEvent resolveTimerTime(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data,
            String nodeKind) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "ActivityTimerType.resolveTimerTime(" + nodeKind + ")");
    }

    public TimedEvent resolveTimerTask(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data,
            TWFEvent event, EventSet result) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "ActivityTimerType.resolveTimerTask");
    }

    public TimedEvent resolveTimerTask(ActivityTimerDefinitionStruct timerDef, NameValueStruct[] data,
            TWFEvent event, String nodeKind, EventSet result, StringWrapper choice) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "ActivityTimerType.resolveTimerTask(" + nodeKind + ")");
    }
}
