/*
 * Keeps one cached connection per iFlow server name and logs users in and out through it.
 * getServer looks the name up in a class-wide table and otherwise builds a new instance; the
 * constructor resolves the remote Server and, when the server reports proactive notification as
 * enabled, registers two push adapters that feed two queues drained by dispatcher threads. login
 * and connectorLogin record each client's UserAgentProxy by client id, and removeUserAgentProxy
 * calls shutdown, which tears everything down once no clients remain. The class-wide lock
 * serialises connection lookup, proxy login and proxy logout across all instances.
 */
package com.belnonex.iflow.model.wfcore.istp;

import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.Env;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.wfcore.NtfxDispatcher;
import com.belnonex.iflow.model.wfcore.NtfxFilterer;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.model.wfcore.SQNtfxDispatcher;
import com.belnonex.iflow.model.wfcore.UserAgentProxy;
import com.belnonex.iflow.model.wfcore.UserAgentServiceProxy;
import com.belnonex.iflow.model.wfcore.WFSessionHeartBeat;
import com.belnonex.iflow.model.wfcore.ae.UserAgentProxyImpl;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.dataobjects.WorkItemDetailStruct;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.intf.ConnectorUserAgent;
import com.belnonex.iflow.server.intf.NotificationPushObserver;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.UserAgent;
import com.belnonex.iflow.serverle.impl.serverimpl.ServerImpl;

import java.applet.Applet;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;


/**
 * Server Connection for the JTides Clients
 *
 */
public class UserAgentServiceProxyImpl implements UserAgentServiceProxy {

    /**
     * Class-wide cache from server name to its UserAgentServiceProxyImpl; the constructor adds the
     * instance under its cacheName, shutdown removes it under _serverName, and getServer reads it,
     * so one connection is shared by every caller that asks for the same name.
     */
    private static Hashtable servers = new Hashtable();
    /**
     * Logged-in clients of this connection, keyed by a Long client id and holding the
     * UserAgentProxy; when it empties, shutdown releases the connection.
     */
    private Hashtable clientTable = new Hashtable();

    /**
     * Static lock shared by every instance, so getServer, resolveProperties, proxyLogin and
     * proxyLogout never overlap, even across different servers.
     */
    private static final Boolean syncObject = new Boolean(true);

    /**
     * Remote server handle; ModelConnector.resolveServer is given this object, and the constructor
     * reads _server right after that call, so the call must leave it set.
     */
    private Server _server = null;
    private String _serverName = null;
    private Properties _props = null;
    /**
     * Started once by setWrappedObject and stopped by shutdown.
     */
    private WFSessionHeartBeat heartBeat = null;
    /**
     * Filled by the general notification adapter and drained by the threads in ntfxDispatcherSet;
     * sqntfxQ plays the same role for the sequence adapter and sqntfxDispatcher.
     */
    private Queue ntfxQ = null;
    private Queue sqntfxQ = null;
    /**
     * The same Hashtable instance is handed to every NtfxDispatcher, so filterers added or removed
     * here later are made on the map those dispatchers were given.
     */
    private Hashtable ntfxFiltererSet = new Hashtable();
    /**
     * Every general dispatcher thread started, kept so shutdown can stop each one.
     */
    private Vector ntfxDispatcherSet = new Vector();
    private SQNtfxDispatcher sqntfxDispatcher = null;
    /**
     * Both adapters stay null unless notification was enabled at construction; refreshServer
     * checks them for null before registering them again.
     */
    private NotificationPushObserver ntfxAdapter = null;
    private NotificationPushObserver sqntfxAdapter = null;

    public UserAgentServiceProxyImpl() {
    }

    /**
     * Connect to the server handler and return a reference
     *
     * @param serverName iFlow server's name
     * @param sysProps System data such as name of ORB server name, URL
     *                 of host, user name, etc.
     * @return UserAgentServiceProxy served by a server handler
     */
    public UserAgentServiceProxy getServer(String serverName,
            Properties sysProps) throws WFInternalException {
        // The cache check and the constructor run under the one lock, so two threads asking for a
        // new name cannot both build a connection.
        synchronized (syncObject) {
            UserAgentServiceProxy server = null;

            try {
                // A cached proxy is returned as is; only a missing entry leads to a new
                // connection, which caches itself before returning.
                Object obj = servers.get(serverName);

                if (obj == null) {
                    // Initialize connection
                    server = new UserAgentServiceProxyImpl(serverName, sysProps,
                            serverName);

                } else {
                    server = (UserAgentServiceProxy) obj;
                }

            } catch (Exception e) {
                // Any failure, including RemoteException or ServerOperationFailed from the
                // constructor, reaches the caller as WFInternalException 18351.
                WFInternalException wfie =
                        new WFInternalException(18351, e);

                throw wfie;
            }

            return server;
        }
    }

    public void refreshServer() throws ServerOperationFailed {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.refreshServer()");

        try {
            // Resolves the server again, then registers any existing adapters with it; the server
            // returns a new observer id, which replaces the one stored on the adapter so a later
            // unregister uses the current id.
            ModelConnector.resolveServer(_serverName, _props, this);

            if (ntfxAdapter != null) {
                long id = _server.registerNtfxAdapter(ntfxAdapter);
                ntfxAdapter.setObserverId(id);
            }

            if (sqntfxAdapter != null) {
                long id = _server.registerSQNtfxAdapter(sqntfxAdapter);
                sqntfxAdapter.setObserverId(id);
            }
        } catch (Exception e) {
            // Every failure, from resolving or from registering, is logged and rethrown as
            // ServerOperationFailed 18351.
            ServerOperationFailed sof = new ServerOperationFailed(18351, e);
            Log.println(0, sof.getMessage());
            throw sof;
        }
    }

    /**
     * Constructor
     * Obtains the IFlow Server Object for the given server name and, if
     * proactive notification is enabled, starts the notification dispatchers.
     *
     * @param name String name of the iFlow Server
     * @param props the properties object containing property keys and values
     * @param cacheName Name that the reference to this newly created server is
     *                  stored under.
     */
    public UserAgentServiceProxyImpl(String name, Properties props,
            String cacheName) 
            throws RemoteException, ServerOperationFailed, WFInternalException {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.UserAgentServiceProxyImpl()");
        this._serverName = name;
        this._props = props;
        // Must come first: everything below calls methods on _server, which this call sets.
        ModelConnector.resolveServer(_serverName, _props,  this);

        String notificationEnabled = "false";

        notificationEnabled = _server.getServerOption("TWFServerProactiveNotification");

        // Only the exact text "true", in any letter case, turns on the queues, adapters and
        // dispatcher threads; any other value leaves them all null.
        if (notificationEnabled.equalsIgnoreCase("true")) {

            this.ntfxQ = new Queue();
            this.sqntfxQ = new Queue();

            // The order matters: ModelConnector.createNtfxAdapter gets the general queue first and
            // the sequence queue second, and the code below takes ntfxs[0] as the general adapter
            // and ntfxs[1] as the sequence adapter.
            Queue[] queues = { this.ntfxQ, this.sqntfxQ };

            NotificationPushObserver[] ntfxs = ModelConnector.createNtfxAdapter(
                    props, queues);

            this.ntfxAdapter = ntfxs[0];
            // The id the server hands back is stored on the adapter so shutdown can later
            // unregister it by that id.
            long id = this._server.registerNtfxAdapter(this.ntfxAdapter);
            this.ntfxAdapter.setObserverId(id);

            // Reads the dispatcher thread count from the same properties that were used to resolve
            // the server.
            startNtfxDisptchThrd(_props.getProperty("NtfxDispatcherThread"));

            this.sqntfxAdapter = ntfxs[1];
            id = this._server.registerSQNtfxAdapter(this.sqntfxAdapter);
            this.sqntfxAdapter.setObserverId(id);

            startSQNtfxDisptchThrd();

        }
        
        // Cached only after every step above succeeded; if any of them throws, nothing is cached
        // and getServer's next call for the name tries again.
        servers.put(cacheName, this);
    }

    private void shutdown() {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.shutdown()");

        // Does nothing while any client is still logged in. Otherwise it drops this connection
        // from the cache and, in its finally block, always casts _server to ServerImpl and calls
        // clearLocalCache(false), so _server must be a ServerImpl or that cast throws
        // ClassCastException.
        if (this.clientTable.size() == 0) {
            try {
                servers.remove(_serverName);

                // The process definition and instance caches are static and shared by all
                // connections, so they are cleared only when the last cached connection goes away.
                if (servers.isEmpty()) {

                    if (ProcessDefinitionProxy.pdStructShare != null) {
                        ProcessDefinitionProxy.pdStructShare.clear();
                    }

                    if (ProcessDefinitionProxy.pdCache != null) {
                        ProcessDefinitionProxy.pdCache.clear();
                    }

                    if (ProcessInstanceProxy.piSharedStruct != null) {
                        ProcessInstanceProxy.piSharedStruct.clear();
                    }

                    if (ProcessInstanceProxy.procInstCache != null) {
                        ProcessInstanceProxy.procInstCache.clear();
                    }
                }
                String notificationEnabled = "false";

                try {
                    // A failed query is logged and the local value "false" is kept, so
                    // notification teardown is skipped and the heartbeat is still stopped.
                    notificationEnabled = _server.getServerOption(
                            "TWFServerProactiveNotification");
                } catch (Exception e) {
                    Log.println(0,
                            "Failure to communicate with the server : " + e);
                }

                if (notificationEnabled.equalsIgnoreCase("true")) {
                    // Sequence side first: stop its thread, shut its queue and set it to null,
                    // then unregister and destroy its adapter; with sqntfxQ null, postDummySQEvent
                    // no longer queues anything.
                    this.sqntfxDispatcher.stopThread();
                    this.sqntfxQ.shutdown();
                    this.sqntfxQ = null;

                    try {
                        this._server.unRegisterNtfxAdapter(this.sqntfxAdapter.
                                getObserverId());
                    } catch (Exception e) {
                        Log.println(0,
                                "Failure to unregister the notificiation adapter, " +
                                e);
                    }
                    ModelConnector.destroyNtfxAdapter(this.sqntfxAdapter);

                    // Each general dispatcher is stopped before its queue is shut down; the queue
                    // is then replaced with an empty one rather than left null.
                    NtfxDispatcher ntfx = null;
                    Enumeration e = ntfxDispatcherSet.elements();

                    if (e != null) {
                        while (e.hasMoreElements()) {
                            ntfx = (NtfxDispatcher) e.nextElement();
                            ntfx.stopThread();
                            ntfx = null;
                        }

                        this.ntfxQ.shutdown();
                        this.ntfxQ = new Queue();
                    }

                    // Unregister failures are only logged, so the adapter is still destroyed and
                    // the filterer and dispatcher sets are still cleared.
                    try {
                        this._server.unRegisterNtfxAdapter(this.ntfxAdapter.
                                getObserverId());
                    } catch (Exception sqe) {
                        Log.println(0,
                                "Failure to unregister the sequence notificiation adapter, " +
                                sqe);
                    }

                    ModelConnector.destroyNtfxAdapter(this.ntfxAdapter);

                    this.ntfxFiltererSet.clear();
                    this.ntfxDispatcherSet.clear();
                }

                // The heartbeat runs whether or not notification is enabled.
                if (this.heartBeat != null) {
                    this.heartBeat.stopThread();
                    this.heartBeat.interrupt();
                    this.heartBeat = null;
                }

            } finally {
                ((ServerImpl) this._server).clearLocalCache(false);
            }
        }
    }

    public Properties resolveProperties(Applet applet, Properties props,
            String[] args) throws WFInternalException {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.resolveProperties()");

        synchronized (syncObject) {
            // Delegates to ModelConnector under the class-wide lock.
            return ModelConnector.resolveProperties(applet, props, args);
        }

    }

    /**
     * Get the wrapped obj.
     */
    public Server getWrappedObject() {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.getWrappedObject()");
        return this._server;
    }

    public void setWrappedObject(Server server) throws WFInternalException {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.setWrappedObject()");
        this._server = server;

        // Only the first server handle starts the heartbeat; later calls, such as from
        // refreshServer, just swap the handle and keep the running thread.
        if (this.heartBeat == null) {
            this.heartBeat = new WFSessionHeartBeat(this);
            this.heartBeat.start();
        }
    }

    /**
     * Gets the name of the wrapped server object
     * @return server name of the wrapped server obj
     */
    public String getServerName() {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.getServerName()");
        return this._serverName;
    }

    public void setServerName(String serverName) {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.setServerName()");
        this._serverName = serverName;
    }

    /**
     * Implementation method used to get the list of objects available with
     * Model. Should be used by IFlow Web Clients.
     *
     * @param props Properties map should be passed to this method. Mandatory param.
     * @return String array contains the list of servers available with JTides
     * @exception ModelInternalException raised if props is null
     */
    public String[] getListOfServers(Properties props)
            throws WFServerException, WFInternalException, ModelInternalException {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.getListOfServers()");

        if (props == null) {
            throw new ModelInternalException(
                    18833, "Please complete the initialization sequence and retry");

        }

        // Any non-null props gives the same one-entry list; props is only checked for null.
        String[] list = new String[] { "Micro Version Of IFlow" };

        return list;
    }

    private synchronized void startNtfxDisptchThrd(String sdispThrdNo) {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.startNtfxDisptchThrd()");

        int dispThrdNo = 1;

        // With no "NtfxDispatcherThread" property, one dispatcher thread starts. Values below 1 are
        // raised to 1. A non-numeric value throws NumberFormatException out of the constructor.
        if (sdispThrdNo != null) {
            dispThrdNo = Integer.valueOf(sdispThrdNo).intValue();

            if (dispThrdNo < 1) {
                dispThrdNo = 1;
            }
        }

        // Example: a property value of "3" starts three dispatchers with indices 0, 1 and 2, all
        // reading ntfxQ and the shared filterer set.
        for (int i = 0; i < dispThrdNo; i++) {
            NtfxDispatcher dispatcher = new NtfxDispatcher(this.ntfxQ, i,
                    this.ntfxFiltererSet);
            this.ntfxDispatcherSet.addElement(dispatcher);
            dispatcher.start();
        }
    }

    private synchronized void startSQNtfxDisptchThrd()
            throws WFInternalException {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.startSQNtfxDisptchThrd()");

        // One sequence dispatcher thread reads sqntfxQ; the listener calls go to it directly, so
        // they need notification to have been enabled.
        this.sqntfxDispatcher = new SQNtfxDispatcher(this.sqntfxQ, 1);
        this.sqntfxDispatcher.start();
    }

    public UserAgentProxy login(String name, String password, WFSession wfs,
            UserAgentProxy uaProxy) throws RemoteException,
            ServerOperationFailed {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.login()");

        UserAgent ua = null;
        long oldClientId = -1;

        // A new proxy has no previous client id, so -1 is used; a proxy passed in is logging in
        // again and its old id is dropped from clientTable below.
        if (uaProxy == null) {
            uaProxy = new UserAgentProxyImpl(wfs);
        } else {
            oldClientId = uaProxy.getLocalClientId();
        }

        // The server receives the client version and build ahead of the user name, e.g.
        // "Version=<vVersion>,Build=<vBuild>,alice".
        String userSignature = "Version=" + Env.vVersion + "," + "Build=" +
                Env.vBuild + "," + name;

        // Retries for as long as the server answers with ConnectException; each retry first runs
        // refreshServer, which ends the loop by throwing ServerOperationFailed if it fails. Any
        // other RemoteException leaves the method at once.
        while (true) {
            try {
                ua = _server.login(userSignature, password);
                uaProxy.setWrappedObject(ua);
                // Removing the old id before putting the new one means a proxy that logs in again
                // is listed only under the id the server just issued.
                this.clientTable.remove(new Long(oldClientId));
                this.clientTable.put(new Long(ua.getClientId()), uaProxy);

                return uaProxy;

            } catch (ConnectException ce) {
                refreshServer();
            }
        }

    }

    public UserAgentProxy adminLogin(String name, String password,
            WFSession wfs, UserAgentProxy uaProxy)
            throws RemoteException, ServerOperationFailed {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.adminLogin()");

        // Same path as login; no separate admin call is made on the server.
        return login(name, password, wfs, uaProxy);
    }

    public UserAgentProxy connectorLogin(String name, String password,
            WFSession wfs) throws RemoteException, ServerOperationFailed {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.connectorLogin()");

        ConnectorUserAgent ua = null;
        String userSignature = "Version=" + Env.vVersion + "," + "Build=" +
                Env.vBuild + "," + name;
        // Always a new proxy, and no old client id is removed, unlike login.
        UserAgentProxy uaProxy = new UserAgentProxyImpl(wfs);

        while (true) {
            try {
                ua = _server.connectorLogin(userSignature, password);
                uaProxy.setWrappedObject(ua);
                this.clientTable.put(new Long(ua.getClientId()), uaProxy);

                return uaProxy;
            } catch (ConnectException ce) {
                refreshServer();
            }
        }
    }

    public void removeUserAgentProxy(long userId) {
        Log.println(2,
                "istp.UserAgentServiceProxyImp.removeUserAgentProxy() " +
                userId);
        // Drops the client, then lets shutdown decide whether this was the last one.
        this.clientTable.remove(new Long(userId));
        shutdown();
    }

    public void sendPulse() {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.sendPulse()");

        if (this._server == null) {
            Log.println(2, "SessionHeartBeat time : NULL server");
            return;
        }

    }

    public void removeNtfxFilterer(Object key) {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.removeNtfxFilterer()");
        // Changes the Hashtable shared with every general dispatcher thread.
        this.ntfxFiltererSet.remove(key);
    }

    public void addNtfxFilterer(Object key, NtfxFilterer filterer) {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.addNtfxFilterer()");
        this.ntfxFiltererSet.put(key, filterer);
    }

    public void registerSQListener(long id, NtfxFilterer filterer) {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.registerSQListener()");
        // sqntfxDispatcher is only set when notification was enabled at construction; otherwise it
        // is null and this call throws NullPointerException, and the same holds for
        // unRegisterSQListener.
        this.sqntfxDispatcher.registerListner(id, filterer);

    }

    public void unRegisterSQListener(long id, NtfxFilterer filterer) {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.unRegisterSQListener()");
        this.sqntfxDispatcher.unRegisterListner(id, filterer);
    }

    public int getHeartBeatInterval() 
            throws RemoteException {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.getHeartBeatInterval()");
        // Read from the server on every call.
        return this._server.getHeartBeatInterval();
    }

    public synchronized ProcessInstanceProxy getProcessInstanceFromWIDStruct(
            WorkItemDetailStruct widStruct, UserAgentProxy userAgent,
            String context)
            throws WFServerException {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.getProcessInstanceFromWIDStruct()");

        try {
            // Only the process instance id is taken from the work item; any failure is logged and
            // rethrown as WFServerException 18812.
            return ProcessInstanceProxy.getProcInstProxy(widStruct.processInstanceId,
                    userAgent, context);
        } catch (Exception e) {
            WFServerException sof = new WFServerException(18812, e);
            Log.println(0,
                    "istp.UserAgentServiceProxyImpl.getProcessInstanceFromWIDStruct: " +
                    sof);
            throw sof;
        }
    }

    public NameValueSet convertFromByteArrayOrXML(byte[] byteArray)
            throws ServerOperationFailed {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.convertFromByteArrayOrXML()");

        try {
            // The bytes are taken as UTF-8 XML text; a bad encoding or parse error becomes
            // ServerOperationFailed 10017.
            return (NameValueSet) NameValueSet.convertFromXML(new String(byteArray,"UTF-8"));
        } catch (Exception pde) {
            ServerOperationFailed sof = new ServerOperationFailed(10017, pde);
            Log.println(0,
                    "ModelConnector.convertFromByteArrayOrXML: " +
                    sof);
            throw sof;
        }
    }

    public byte[] convertToByteArrayOrXML(
            NameValueSet nameValueSet)
            throws ServerOperationFailed {
        Log.println(2,
                "istp.UserAgentServiceProxyImpl.convertToByteArrayOrXML()");

        try {
        	// The reverse of convertFromByteArrayOrXML: XML text encoded as UTF-8, with failures
        	// mapped to the same code 10017.
        	return NameValueSet.convertToXML(nameValueSet).getBytes("UTF-8");
        } catch (Exception pde) {
            ServerOperationFailed sof = new ServerOperationFailed(10017, pde);
            Log.println(0,
                    "ModelConnector.convertToByteArrayOrXML: " +
                    sof);
            throw sof;
        }
    }

	public TimerStatusAtt[] getActivityTimers(ProcessInstanceProxy piProxy,
			ProcessInstanceStruct procInstStruct,
			UserAgentProxy userAgentProxy, long processInstanceId, long activityInstanceId, String clientContext)
			throws RemoteException, ServerOperationFailed {
        Log.println(2, "istp.UserAgentServiceProxyImpl.getActivityTimers()");
        // The server call goes through the user agent proxy; getProcessTimers works the same way.
        return userAgentProxy.piGetActivityTimers(processInstanceId, activityInstanceId, clientContext);
	}

	public TimerStatusAtt[] getProcessTimers(ProcessInstanceProxy piProxy,
			ProcessInstanceStruct procInstStruct,
			UserAgentProxy userAgentProxy, long processInstanceId, String clientContext)
			throws RemoteException, ServerOperationFailed {
        Log.println(2, "istp.UserAgentServiceProxyImpl.getProcessTimers()");
        return userAgentProxy.piGetProcessTimers(processInstanceId,clientContext);	
	}

	public void deleteProcessTimer(ProcessInstanceProxy piProxy, ProcessEditStruct procEditStruct, ProcessDefinitionProxy privateProcDefProx, Vector deletedTimerInstId, UserAgentProxy userAgentProxy, long processInstanceId, long timerDefinitionId, String clientContext) throws RemoteException, ServerOperationFailed {
        Log.println(2, "istp.UserAgentServiceProxyImpl.deleteProcessTimer()");
        userAgentProxy.piDeleteProcessTimer(processInstanceId, timerDefinitionId, clientContext);
        // Set only after the server call returns; if the call throws, the edit struct's flag is
        // left unchanged. The other timer deletions below follow the same rule.
        procEditStruct.processStructureModified = true;
	}

	public void deleteActivityTimer(ProcessInstanceProxy piProxy, ProcessEditStruct procEditStruct, ProcessDefinitionProxy privateProcDefProx, Vector deletedTimerInstId, UserAgentProxy userAgentProxy, long processInstanceId, long activityDefinitionId, long timerDefinitionId, String clientContext) throws RemoteException, ServerOperationFailed {
        Log.println(2, "istp.UserAgentServiceProxyImpl.deleteActivityTimer()");
        userAgentProxy.piDeleteActivityTimer(processInstanceId, activityDefinitionId, timerDefinitionId, clientContext);
        procEditStruct.processStructureModified = true;	
	}

	public void deleteProcessTimerInstance(ProcessEditStruct procEditStruct, Vector deletedTimerInstId, UserAgentProxy userAgentProxy, long processInstanceId, long timerInstanceId, String clientContext) throws RemoteException, ServerOperationFailed {
        Log.println(2, "istp.UserAgentServiceProxyImpl.deleteProcessTimerInstance()");
        userAgentProxy.piDeleteProcessTimerInstance(processInstanceId, timerInstanceId, clientContext);
        procEditStruct.processStructureModified = true;	
	
	}

	public String dumpServerStatistics() throws RemoteException,
			ServerOperationFailed {
        Log.println(2, "istp.UserAgentServiceProxyImpl.dumpServerStatistics()");
		return null;
	}

	/**
	 * Queues a synthetic modify notification for each given process instance id.
	 */
	public void postDummySQEvent(Vector listOfIds) {
		// Each element must be a Long, since it is cast to one; for a list of two ids, two Modify
		// events for process instances are built.
		int nSize = listOfIds.size();
		for (int i = 0; i< nSize; i++)
		{
			SQNotificationData nd = new SQNotificationData();
			
			nd.eventType = NotificationTypeEnum.Modify.value();
			nd.eventClass = NotificationClassEnum.Any.value();
			nd.procInstId = ((Long) listOfIds.get(i)).longValue();
			nd.sequenceId = -100;
			nd.objectType = NotificationClassEnum.ProcessInstance.value();
			nd.receivedTime = System.currentTimeMillis();
			
			// Events are queued only while sqntfxQ exists, which means notification was enabled
			// and shutdown has not run; otherwise each event is built and then dropped.
			if (this.sqntfxQ != null)
			{
				this.sqntfxQ.append(nd);
			}
		}
		
	}

    /**
     * Implementation method used to proxy login
     *
     * @param serverName The server name to find the server object
     * @param sysProps The system Properties to find the server objects
     * @param name Client's name
     * @param password Client's password
     * @exception RemoteException Special exception for remote invocations
     * @exception WFInternalException raised if the server proxy or the user
     *            agent proxy could not be obtained
     */
    public Hashtable proxyLogin(String serverName, Properties sysProps,
            String name, String password, WFSession wfs, UserAgentProxy uaProxy,boolean isAdminLogin)
            throws RemoteException, ServerOperationFailed, WFInternalException {
		Hashtable serverInfo;
		
        // Holding the class-wide lock here keeps connection lookup and login together; getServer
        // takes the same lock again, which Java allows for the thread that already holds it.
        synchronized (syncObject) {
            String serverProxyKey = "SERVER_PROXY";
            String userAgentProxyKey = "USERAGENT_PROXY";
            // May return an already cached connection, so the login runs on that instance rather
            // than necessarily on this one.
            UserAgentServiceProxy serverProxy =
                    getServer(serverName, sysProps);
            UserAgentProxy userAgentProxy = null;
            if(isAdminLogin){
            	userAgentProxy = serverProxy.adminLogin(name, password, wfs, uaProxy);
            } else {
            	userAgentProxy = serverProxy.login(name, password, wfs, uaProxy);
            }
            if ((serverProxy == null) || (userAgentProxy == null)) {
                throw new WFInternalException(18351);
            }
            // Callers read the two results by the keys "SERVER_PROXY" and "USERAGENT_PROXY".
            serverInfo = new Hashtable();
            serverInfo.put(serverProxyKey, serverProxy);
            serverInfo.put(userAgentProxyKey, userAgentProxy);
        }
        return serverInfo;

    }

    /**
     * Implementation method used to proxy logout
     *
     * @param serverName The server name to find the server object
     * @param sysProps The system Properties to find the server objects
     * @param uaProxy Current client's user agent broker
     * @param userId Current client's logged in user id
     * @exception RemoteException Special exception for remote invocations
     */
    public void proxyLogout(String serverName, Properties sysProps,
            UserAgentProxy uaProxy, long userId, boolean forced)
            throws RemoteException, ServerOperationFailed, WFInternalException {
        synchronized (syncObject) {
            UserAgentServiceProxy uasp =
                    getServer(serverName, sysProps);
            // A forced logout passes the user id with a null second argument; an ordinary one
            // calls logout on the proxy itself.
            if (forced) {
                uaProxy.forceLogout(userId, null);
            } else {
                uaProxy.logout();
            }
            // Runs after either kind of logout, so the last client to leave triggers shutdown of
            // that cached connection; if nothing was cached under serverName, getServer above has
            // just built one.
            uasp.removeUserAgentProxy(userId);
        }

    }

}
