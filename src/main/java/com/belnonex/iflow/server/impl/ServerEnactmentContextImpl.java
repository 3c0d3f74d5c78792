package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

/**
 * The context a server-side script or Java action runs in: the process instance and the
 * activity instance it runs for. Building one costs nothing; the nodes build it even when they
 * run no script.
 */
public class ServerEnactmentContextImpl {

    private ProcessInstanceER procInst;
    private long activityInstanceId;

    public ServerEnactmentContextImpl(ProcessInstanceER procInst, long activityInstanceId) {
        this.procInst = procInst;
        this.activityInstanceId = activityInstanceId;
    }

    /**
     * Runs a script of the given type (ScriptTypesEnum name) for the activity instance.
     * Server-side scripts are not available yet: the call fails with 10066.
     */
    public Object evaluateScript(String script, String scriptType) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "ServerEnactmentContextImpl.evaluateScript(" + scriptType
                + ") for activity instance " + activityInstanceId + " of process instance "
                + procInst.getTWFElementId());
    }
}
