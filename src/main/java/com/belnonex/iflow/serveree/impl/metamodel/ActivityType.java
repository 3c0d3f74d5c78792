package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgentSR;
import com.belnonex.iflow.serveree.intf.UserAgentServiceSH;

import java.util.Properties;
import java.util.Vector;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Base of the node types. One object of a node type handles the events of all the activity
 * instances of that type: the event names the activity instance (consumerId) and carries the
 * live process instance (procInst).
 */
public abstract class ActivityType extends WFElement {

    /** The server's services (static fields). */
    protected static ServerEnvServices svcs;

    /** The naming service of another workflow server, reached at its ejbd URL. */
    private static final String REMOTE_NAMING_FACTORY = "org.apache.openejb.client.RemoteInitialContextFactory";

    private static DebugLog dLog = new DebugLog("ActivityType");

    /**
     * Only name and type reach WFElement; the description and the three flags are not kept by this
     * class.
     */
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
     * Creates the instance of a remote sub-process over SWAP; see createRemoteSubProcess.
     *
     * @return the URI of the remote instance
     */
    protected String sendSwapCreateRemoteSubProcess(String url, ProcessInstanceER procInst,
            ProcessDefinitionER procDef, ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
            long processInstanceId) throws ServerOperationFailed {
        // 10092 is the code a SWAP creation failure gets when its cause is not already a
        // ServerOperationFailed.
        return createRemoteSubProcess("swap:", url, procInst, actInst, actDef, processInstanceId, 10092);
    }

    /**
     * Creates the instance of a remote sub-process over ASAP; see createRemoteSubProcess.
     *
     * @return the URI of the remote instance
     */
    protected String sendAsapCreateRemoteSubProcess(String url, ProcessInstanceER procInst,
            ProcessDefinitionER procDef, ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
            long processInstanceId) throws ServerOperationFailed {
        return createRemoteSubProcess("asap:", url, procInst, actInst, actDef, processInstanceId, 10098);
    }

    /**
     * Starts an instance of the published plan on another workflow server. url is
     * "&lt;server&gt;/&lt;plan label&gt;", the server being the ejbd URL of its naming service. This
     * server signs in there as its linkage user (settings SWAPLinkageUserName and
     * SWAPLinkagePassword) and starts the instance with the data items of the activity's
     * SubProcessPD mapping that do not come back from the target, naming itself as the observer in
     * the instance's parent process URI: the protocol, this server's URL (setting
     * NamingProviderUrl), the process instance id and the activity instance id, joined by "/". When
     * that instance closes, the other server reports it back (notifyObservers).
     *
     * @param protocol "swap:" or "asap:"
     * @return the URI of the remote instance: protocol, server URL, "/" and its id
     */
    private static String createRemoteSubProcess(String protocol, String url, ProcessInstanceER procInst,
            ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef, long processInstanceId, int errorCode)
            throws ServerOperationFailed {
        int slash = url.lastIndexOf('/');
        if (slash <= 0)
            throw new ServerOperationFailed(10225, protocol + url);
        String server = url.substring(0, slash);
        String planLabel = url.substring(slash + 1);
        UserAgentSR ua = null;
        try {
            Vector values = new Vector();
            // Without private data no mapping is read, and the instance starts with an empty data
            // set.
            if (actDef.privateData != null && actDef.privateData.length > 0) {
                Vector dmes = SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"))
                        .getDataMapping().getDataMappingElements();
                for (int i = 0; i < dmes.size(); i++) {
                    DataMappingElement dme = (DataMappingElement) dmes.elementAt(i);
                    // Items mapped back from the target are left for the completion report; only
                    // the outbound ones are sent.
                    if (dme.fromTarget)
                        continue;
                    NameValueStruct nvs = procInst.getProcessDataSetElements(
                            new String[] { dme.sourceDataSetElementName })[0];
                    values.addElement(new NameValueStruct(dme.targetDataSetElementName, nvs.ve.value, nvs.ve.type));
                }
            }
            NameValueStruct[] dataSet = new NameValueStruct[values.size()];
            values.copyInto(dataSet);
            ValueElement observer = new ValueElement();
            observer.value = protocol + SystemEnvironment.vNamingProperties.getProperty(Context.PROVIDER_URL) + "/"
                    + processInstanceId + "/" + actInst.getActivityInstanceId();
            observer.type = 1;
            ProcessInstanceAVLElement[] fields = {
                    new ProcessInstanceAVLElement(ProcessInstanceFieldsEnum.PifParentProcessURI, observer) };

            // The session is opened only after the local data is read; finally signs out whatever
            // was opened.
            ua = signIn(server);
            long planId = -1;
            ProcDefVersionHistoryStruct[] versions = ua.getPlanVersionHistory(planLabel, null);
            // When several versions are published, the last one in the returned order wins. If
            // none is published, planId stays -1 and the call fails with 10095.
            for (int i = 0; versions != null && i < versions.length; i++) {
                if (versions[i].state == ProcessDefinitionStatesEnum.Published.value())
                    planId = versions[i].procDefId;
            }
            if (planId < 0)
                throw new ServerOperationFailed(10095, planLabel);
            long id = ua.pdStartNewProcessWithData(planId, fields, dataSet, null, null);
            return protocol + server + "/" + id;
        } catch (ServerOperationFailed sof) {
            // A ServerOperationFailed passes through with its own code instead of being wrapped in
            // errorCode.
            throw sof;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(errorCode, e, protocol + url);
            sof.setParam(1, SystemEnvironment.vSwapLinkageUserName);
            throw sof;
        } finally {
            signOut(ua);
        }
    }

    /**
     * Tells the observers in the parent process URI of a closed process instance (as
     * createRemoteSubProcess writes them; keys of other forms are left alone) that it completed:
     * piSubProcessCompleted on the observer's server, with option (the label of the Exit node that
     * closed it, which names the arrow the waiting activity follows) and every data item of the
     * instance.
     */
    static void notifyObservers(ProcessInstanceER procInst, String option) throws ServerOperationFailed {
        // An instance with no parent process URI has no observers to tell.
        String uri = procInst.getAllDetails(null).parentProcessURI;
        if (uri == null || uri.length() == 0)
            return;
        Properties data = new Properties();
        AVLElement[] items = procInst.getAllProcessDataSetElements(null);
        for (int i = 0; i < items.length; i++) {
            // Items without a value are left out, since a Properties table rejects null values.
            if (items[i].ve.value != null)
                data.put(items[i].name, items[i].ve.value);
        }
        // The lookahead keeps each protocol prefix with its part: "swap:a/1/2asap:b/3/4" splits
        // into "swap:a/1/2" and "asap:b/3/4". An empty part fails the check below.
        String[] observers = uri.split("(?=swap:|asap:)");
        for (int i = 0; i < observers.length; i++) {
            String observer = observers[i];
            // piSlash is the "/" before the last one. A piSlash below 5 means there is no server
            // text after the 5-character prefix, or there are fewer than two "/" (lastIndexOf then
            // gives -1).
            int aiSlash = observer.lastIndexOf('/');
            int piSlash = observer.lastIndexOf('/', aiSlash - 1);
            if (!(observer.startsWith("swap:") || observer.startsWith("asap:")) || piSlash < 5)
                continue;
            UserAgentSR ua = null;
            try {
                // Ids that are not numbers throw here and are reported as this observer's failure.
                long piId = Long.parseLong(observer.substring(piSlash + 1, aiSlash));
                long aiId = Long.parseLong(observer.substring(aiSlash + 1));
                ua = signIn(observer.substring(5, piSlash));
                ua.piSubProcessCompleted(piId, aiId, option, data, null);
            } catch (Exception e) {
                // The first failure ends the loop; observers after it are not told.
                throw new ServerOperationFailed(observer.startsWith("asap:") ? 10099 : 10093, e, observer);
            } finally {
                signOut(ua);
            }
        }
    }

    /** Signs in to the workflow server whose naming service is at serverUrl, as the linkage user. */
    private static UserAgentSR signIn(String serverUrl) throws Exception {
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, REMOTE_NAMING_FACTORY);
        env.put(Context.PROVIDER_URL, serverUrl);
        Context ctx = new InitialContext(env);
        try {
            // A remote EJB home is narrowed before the cast.
            UserAgentServiceSH home = (UserAgentServiceSH) PortableRemoteObject.narrow(
                    ctx.lookup(SystemEnvironment.vUserAgentServiceName), UserAgentServiceSH.class);
            return home.create().connectorLogin("Version=1,Build=1," + SystemEnvironment.vSwapLinkageUserName,
                    SystemEnvironment.vSwapLinkagePassword);
        } finally {
            // Only the naming context is closed here; the session returned stays open until
            // signOut.
            ctx.close();
        }
    }

    /**
     * Accepts null, for a sign-in that failed. It only logs its own errors, so they never replace
     * the outcome of the call it follows.
     */
    private static void signOut(UserAgentSR ua) {
        if (ua == null)
            return;
        try {
            ua.logout();
            ua.remove();
        } catch (Exception e) {
            dLog.prn(0, "signOut: " + e);
        }
    }
}
