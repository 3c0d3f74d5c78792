package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.wfcore.DataItemImpl;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceImpl;
import com.belnonex.iflow.model.wfcore.UserAgentServiceProxy;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.wfcore.WorkItemImpl;

import java.util.Properties;

/**
 * Entry point of the client model: the transport chosen by the sessions, and the lookup of plans,
 * process instances, work items and data items by id or name.
 */
public class WFObjectFactory {

    /** Observer protocols of ProcessInstance.addObserver; 0 in removeObserver means either. */
    public static final int PROTOCOL_ASAP = 1;
    public static final int PROTOCOL_SWAP = 2;

    /** Transport of the sessions: 1 RMI, 2 EE, 3 LE. */
    public static int TRANSPORT_TYPE = -1;

    /** Service proxy of the transport, shared by all sessions of this JVM. */
    public static UserAgentServiceProxy uaServiceProxy = null;

    /** The client properties resolved last. */
    public static Properties envProp = null;

    /**
     * Returns the plan with the given id, read through the session.
     */
    public static Plan getPlan(long planId, WFSession wfs)
        throws ModelInternalException, WFInternalException, WFServerException {
        Log.println(2, "WFObjectFactory.getPlan");
        // A null session also fails this test and gets 19508.
        if (!(wfs instanceof WFSessionImpl))
            throw new ModelInternalException(19508, "Invalid session: " + wfs);
        WFSessionImpl session = (WFSessionImpl) wfs;
        ProcessDefinitionProxy pdProxy;
        try {
            pdProxy = ProcessDefinitionProxy.getProxy(planId, session.getUserAgent(), session.getContext());
            // an unknown id fails here rather than on the first use of the plan
            pdProxy.getAllDetails(session.getContext());
        }
        catch (ModelInternalException mie) {
            // Passed on unchanged; only other failures become 18815 with the plan id as parameter.
            throw mie;
        }
        catch (Exception e) {
            WFServerException wfse = new WFServerException(18815, e);
            wfse.setParam(0, Long.toString(planId));
            Log.println(0, "WFObjectFactory.getPlan: " + wfse);
            throw wfse;
        }
        // The PlanImpl is built on the proxy already read above.
        return new PlanImpl(pdProxy, wfs);
    }

    /**
     * Returns the process instance with the given id, read through the session.
     */
    public static ProcessInstance getProcessInstance(long processInstanceId, WFSession wfs)
        throws ModelInternalException {
        Log.println(2, "WFObjectFactory.getProcessInstance");
        return new ProcessInstanceImpl(processInstanceId, wfs);
    }

    /**
     * A data item of that name and type held by no process instance, with no value (the Java
     * action dialog offers the enactment contexts "sec" and "__IEC" as such items).
     */
    public static DataItem getDataItem(String name, String type) throws ModelInternalException {
        return new DataItemImpl(name, type, null);
    }

    /**
     * Returns the work item with the given id, read through the session.
     */
    public static WorkItem getWorkItem(long workItemId, WFSession wfs)
        throws ModelInternalException, WFInternalException, WFServerException {
        Log.println(2, "WFObjectFactory.getWorkItem");
        if (!(wfs instanceof WFSessionImpl))
            throw new ModelInternalException(19508, "Invalid session: " + wfs);
        // The server's record is read first; WorkItemImpl then copies its fields, the plan
        // identifier included.
        return new WorkItemImpl(((WFSessionImpl) wfs).getWorkItem(workItemId), wfs);
    }
}
