package com.belnonex.iflow.model.wfcore.ae;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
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
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.intf.ConnectorUserAgent;
import com.belnonex.iflow.server.intf.NotificationPushObserver;
import com.belnonex.iflow.server.intf.Server;
import com.belnonex.iflow.server.intf.UserAgent;

import java.applet.Applet;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * One instance per server name, cached in the static servers table; it owns that server's
 * notification queues, dispatcher threads, adapters and heartbeat, and tears them down once its
 * last client is removed.
 */
public class UserAgentServiceProxyImpl implements UserAgentServiceProxy
{

	/**
	 * Shared across all instances and keyed by cache name; getServer and proxyLogin access it
	 * while holding syncObject.
	 */
	private static Hashtable servers = new Hashtable();
	/**
	 * Maps a client id as a Long to its UserAgentProxy; when it becomes empty, shutdown releases
	 * this server's resources.
	 */
	private Hashtable clientTable = new Hashtable();
	private static final Boolean syncObject = new Boolean(true);

	private Server _server = null;
	private String _serverName = null;
	private Properties _props = null;

	private WFSessionHeartBeat heartBeat = null;
	
	// Queues for Notifications and SequenceNotifications
	private Queue ntfxQ = null;
	private Queue sqntfxQ = null;
	
	private Hashtable ntfxFiltererSet = new Hashtable();

	private Vector ntfxDispatcherSet = new Vector();
	private SQNtfxDispatcher sqntfxDispatcher = null;
	
	private NotificationPushObserver ntfxAdapter = null;
    private NotificationPushObserver sqntfxAdapter = null;

	/**
	 * Empty constructor.
	 */
	public UserAgentServiceProxyImpl()
	{ }

	/**
	 * Returns a proxy, it considers an already
	 * existed proxy to reuse the connection to the server.
	 * 
	 * @param 	serverName			the name of the server to connect to.
	 * @param 	sysProps			the connect server system properties.
	 * 
	 * @return 	a UserAgentServiceProxy.
	 * @exception WFInternalException thrown if any exception occurs.
	 */
	public UserAgentServiceProxy getServer(String serverName, Properties sysProps)
	throws WFInternalException {
		// Serializes lookup and creation so that two callers cannot build two proxies for the same
		// server name.
		synchronized (syncObject) {
			UserAgentServiceProxy server = null;
			try {
				Object obj = servers.get(serverName);
				if (obj == null) {
					// The constructor registers itself in servers, so later calls with the same
					// name return this instance.
					server = new UserAgentServiceProxyImpl(serverName, sysProps, serverName);
				} else {
					server = (UserAgentServiceProxy)obj;
				}
			} catch (Exception e) {
				WFInternalException wfie = new WFInternalException(18351, e);
				throw wfie;
			}
			return server;
		}
	}

	/**
	 * Refresh the server stub.
	 */
	public void refreshServer() throws ServerOperationFailed {
		
		try {
			// Re-resolving the server replaces _server; the adapters must then be registered again
			// because the new stub does not know the old observer ids.
			ModelConnector.resolveServer(_serverName, _props, this);
	        if (ntfxAdapter != null) {
	        	// Register the notification listener.
	    		long id = _server.registerNtfxAdapter(ntfxAdapter);
	    		ntfxAdapter.setObserverId(id);
	    	}
	        if (sqntfxAdapter != null) {
	        	// Register the sequence notification listener.
	    		long id = _server.registerSQNtfxAdapter(sqntfxAdapter);
	    		sqntfxAdapter.setObserverId(id);
	    	}
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(18351);
			Log.println(0, sof.getMessage());
			throw sof;
		}
	}


	/**
	 * Constructs a UserAgentServiceProxy.
	 */
	public UserAgentServiceProxyImpl(String name, Properties props, String cacheName)
	throws RemoteException, ServerOperationFailed, WFInternalException {
		_serverName = name;
		_props = props;

		// Must run first: resolveServer is expected to set _server through setWrappedObject, which
		// every later step uses.
		ModelConnector.resolveServer(_serverName, _props, this);

		String rmiExPort = _server.getServerOption("RMIExPort");
		
		if(!isNotificationDisabled(props)) {
			ntfxQ = new Queue();
			sqntfxQ = new Queue();
	
			// Create notification adapters.
			Queue[] queues = new Queue[2];
			queues[0] = ntfxQ;
			queues[1] = sqntfxQ;
			
			// Index 0 of the result is the normal notification adapter and index 1 the sequence
			// one, matching the order of the queues array.
			NotificationPushObserver[] ntfxs = ModelConnector.createNtfxAdapter(props, queues, rmiExPort);
			ntfxAdapter = ntfxs[0];
	
			// Register the notification listener.
			long id = _server.registerNtfxAdapter(ntfxAdapter);
			ntfxAdapter.setObserverId(id);
	
			// Start the notification dispatcher threads.
			startNtfxDisptchThrd(_props.getProperty("NtfxDispatcherThread"));
			
	        sqntfxAdapter = ntfxs[1];
			
			// Register the sequence notification listener.
			id = _server.registerSQNtfxAdapter(sqntfxAdapter);
			sqntfxAdapter.setObserverId(id);
			
			startSQNtfxDisptchThrd();
		}
		// Cached only once built, so a constructor that throws leaves nothing for getServer to
		// return.
		servers.put(cacheName, this);
	}
	
	/**
	 * Releases the shared caches and notification resources once no clients remain.
	 */	
	private void shutdown() {
		Log.println(3, "UserAgentServiceProxy.shutdown()");
	
		// Does nothing while any client is still logged in through this proxy.
		if (clientTable.size() == 0) {
			servers.remove(_serverName);

			// The process definition and instance caches are static and shared, so they are
			// cleared only when no server proxy at all remains.
			if (servers.isEmpty()) {
				if (ProcessDefinitionProxy.pdStructShare != null)
					ProcessDefinitionProxy.pdStructShare.clear();
			
				if (ProcessDefinitionProxy.pdCache != null)
					ProcessDefinitionProxy.pdCache.clear();
			
				if (ProcessInstanceProxy.piSharedStruct != null)
					ProcessInstanceProxy.piSharedStruct.clear();
		
				if (ProcessInstanceProxy.procInstCache != null)
					ProcessInstanceProxy.procInstCache.clear();
			}	
			// Notification objects exist only when notification was enabled at construction, so
			// the same property check guards their teardown.
			if (!isNotificationDisabled(_props)) {
				sqntfxDispatcher.stopThread();
				sqntfxQ.shutdown();
				sqntfxQ = null;

				// Unregister the sequence notification adapter
				try { _server.unRegisterNtfxAdapter(sqntfxAdapter.getObserverId()); }
				catch(Exception e) {
					Log.println(0, "Failure to unregister the notificiation adapter, " + e);
				}
				ModelConnector.destroyNtfxAdapter(sqntfxAdapter);
				
				Enumeration e = ntfxDispatcherSet.elements();
				if (e != null)
				{
					while (e.hasMoreElements())
					{
						NtfxDispatcher ntfx = (NtfxDispatcher)e.nextElement();
						ntfx.stopThread();
						ntfx = null;
					}
					
					// Dispatchers are stopped before their queue is shut down.
					ntfxQ.shutdown();
					ntfxQ = null;
				}
				
				// Unregister the notification adapter
				try { _server.unRegisterNtfxAdapter(ntfxAdapter.getObserverId()); }
				catch(Exception sqe) {
					Log.println(0, "Failure to unregister the sequence notificiation adapter, " + sqe);
				}
				ModelConnector.destroyNtfxAdapter(ntfxAdapter);
				
				ntfxFiltererSet.clear();
				ntfxDispatcherSet.clear();
			}
			// The heartbeat runs whether or not notification is enabled.
			if (heartBeat != null) {
				heartBeat.stopThread();
				heartBeat.interrupt();
				heartBeat = null;
			}
		}
	}


	/**
	 * Returns the resolved properties.
	 * @param applet The application's applet or <code>null</code>.
	 * @param sysProps The application provided properties or <code>null</code>.
	 * @param args The application command line arguments or <code>null</code>.
	 * @return The resolved properties. These can be passed onto <code>getServer()</code>
	 * to get a server.
	 * @exception WFInternalException thrown if any exception occurs.
	 */
	public Properties resolveProperties(Applet applet, Properties sysProps, String[] args)
		throws WFInternalException {
		
		synchronized (syncObject) {
			return ModelConnector.resolveProperties(applet, sysProps, args);
		}
	}


	/**
	 * Returns the wrapped object.
	 * @return Server The wrapped object.
	 */
	public Server getWrappedObject()
	{
		return _server;
	}


	/**
	 * Sets the wrapped object.
	 * @param server The wrapped object.
	 * @exception WFInternalException thrown if any exception occurs.
	 */
	public void setWrappedObject(Server server) throws WFInternalException
	{
		_server = server;
		// start a heart beat for session alive pulse
		if (heartBeat == null) {
			heartBeat = new WFSessionHeartBeat(this);
			heartBeat.start();
		}
	}


	/**
	 * Returns the name of the server as known by the naming service.
	 */
	public String getServerName() {
		return _serverName;
	}


	/**
	 * Sets the name of the server as known by the naming service.
	 */
	public void setServerName(String serverName) {
		_serverName = serverName;
	}


	/**
	 * Retrieves the list of all accessible servers this client is bound to.
	 * 
	 * @param props - the configured properties of Model
	 * @return the list of available servers
	 * 
	 * @throws WFServerException - if the connection to server is interrupted
	 * @throws WFInternalException - if the connection to server is interrupted
	 * @throws ModelInternalException - if props is null
	 */
	public String[] getListOfServers(Properties props) throws WFServerException, WFInternalException, ModelInternalException {
		if(props == null) {
			throw new ModelInternalException(18833, 
			"Please complete the initialization sequence and retry");
		}
		
		return ModelConnector.getListOfServers(props);
	}

	/**
	 * Start the notification dispatcher threads.
	 */
	private synchronized void startNtfxDisptchThrd(String sdispThrdNo) {
		// Defaults to one dispatcher; values that are missing, unparsable or below 1 all fall back
		// to 1, so "0" or "abc" both start one thread.
		int dispThrdNo = 1;
		try {
			// If the string was initialized, parse its value
			if(sdispThrdNo!=null) {
				dispThrdNo = Integer.valueOf(sdispThrdNo).intValue();
				if (dispThrdNo < 1)
					dispThrdNo = 1;
			}
		} catch (Exception e) {
			dispThrdNo = 1;
		}
		
		for (int i=0; i<dispThrdNo; i++)
		{
			// All dispatchers share ntfxQ and the filterer table, so filterers added later are
			// seen by running threads.
			NtfxDispatcher dispatcher = new NtfxDispatcher(ntfxQ, i, ntfxFiltererSet);
			ntfxDispatcherSet.addElement(dispatcher);
			dispatcher.start();
		}
	}
	
	/**
	 * Start one sequence notification thread.
	 */
	private synchronized void startSQNtfxDisptchThrd() throws WFInternalException
	{
		sqntfxDispatcher = new SQNtfxDispatcher(sqntfxQ, 1);
		sqntfxDispatcher.start();
	}

	/**
	 * Login to the server as a normal user.
	 */
	public UserAgentProxy login(String name, String password, WFSession wfs, UserAgentProxy uaProxy)
	throws RemoteException, ServerOperationFailed {
		// -1 is used as the old id when there is no existing proxy; removing it from clientTable
		// has no effect.
		long oldClientId = -1;
		if (uaProxy == null) {
			uaProxy = new UserAgentProxyImpl(wfs);
		} else {
			oldClientId = uaProxy.getLocalClientId();
		}
		String userSignature =
			"Version=" + Env.vVersion + ",Build=" + Env.vBuild + "," + name;
		// Retries without limit while handleConnectException refreshes the stub after
		// connection-type errors; any other error is rethrown and ends the loop.
		while (true) {
			try {
				UserAgent ua = _server.login(userSignature, password);
				uaProxy.setWrappedObject(ua);
				// On re-login the entry under the old client id is replaced by one under the new
				// id issued by the server.
				clientTable.remove(new Long(oldClientId));
				clientTable.put(new Long(ua.getClientId()), uaProxy);
				break;
			} catch (Exception e) {
				handleConnectException(e);
			} 
		}		
		return uaProxy;
	}
	
	/**
	 * Login to the server as admin.
	 */
	public UserAgentProxy adminLogin(String name, String password, WFSession wfs, UserAgentProxy uaProxy)
	throws RemoteException, ServerOperationFailed {
		long oldClientId = -1;
		if (uaProxy == null) {
			uaProxy = new UserAgentProxyImpl(wfs);
		} else {
			oldClientId = uaProxy.getLocalClientId();
		}
		String userSignature =
			"Version=" + Env.vVersion + ",Build=" + Env.vBuild + "," + name;

		while (true) {
			try {
				UserAgent ua = _server.adminLogin(userSignature, password);
				uaProxy.setWrappedObject(ua);
				clientTable.remove(new Long(oldClientId));
				clientTable.put(new Long(ua.getClientId()), uaProxy);
				break;
			} catch (Exception e) {
				handleConnectException(e);
			}
		}
		
		return uaProxy;
	}
	
	/**
	 * Login to the server as a connector user.
	 */
	public UserAgentProxy connectorLogin(String name, String password, WFSession wfs)
	throws RemoteException, ServerOperationFailed {
		
		UserAgentProxy uaProxy = null;
		String userSignature =
			"Version=" + Env.vVersion + ",Build=" + Env.vBuild + "," + name;

		uaProxy = new UserAgentProxyImpl(wfs);

		while (true) {
			try {
				ConnectorUserAgent ua = _server.connectorLogin(userSignature, password);
				uaProxy.setWrappedObject(ua);
				clientTable.put(new Long(ua.getClientId()), uaProxy);
				break;
			} catch (Exception e) {
				handleConnectException(e);
			}
		}
		
		return uaProxy;
	}
	
	/**
	 * Remove the user agent proxy from the server's client table.
	 * @param userId the user agent proxy to be removed.
	 */
	public void removeUserAgentProxy(long userId)
	{
		Log.println(2, "removeUserAgentProxy : " + userId);
		clientTable.remove(new Long(userId));
		shutdown();
	}


	
	/**
	 * Sends a signal to the server that the user session is active
	 * for every client of this server.
	 */
	public void sendPulse()
	{
		Log.println(2, "UserAgentServiceProxy.sendPulse");
		if (_server == null) {
			Log.println(2, "SessionHeartBeat time : NULL server");
			return;
		}

		// Iterates keys while removing entries, and restarts from the first key after refreshing
		// the server.
		for (Enumeration e = clientTable.keys(); e.hasMoreElements();) {
			Long ifl = (Long)e.nextElement();
			UserAgentProxy ua = (UserAgentProxy)clientTable.get(ifl);
			try {
				// A false return means the server has dropped the session, so the client is
				// invalidated and removed locally.
				boolean valid = _server.sendPulse(ifl);
				if (!valid) {
					Log.println(1, "Session invalidated on server for client : " + ifl);
					ua.invalidateSession();
					clientTable.remove(ifl);
				}
			} catch (Exception excp) {
				Log.println(0, "SessionHeartBeat failed for client : " + ifl);
				Log.printStack(0, excp);
				if ((excp instanceof ConnectException) ||
					(excp instanceof NoSuchObjectException) ||
					 (excp instanceof MarshalException)) {
					Log.println(0, ErrorMessage.getErrorString(18351));
					// If the refresh fails, the remaining clients are skipped for this pulse.
					try { refreshServer(); } 
					catch (Exception ee) { Log.println(0, ee.getMessage()); return; }
					e = clientTable.keys();
					Log.println(2, "SessionHeartBeat resend all");
					continue;
				}
			}
		}
	}

	/**
	 * Remove a notification Filter
	 */
	public void removeNtfxFilterer(Object obj) {
		ntfxFiltererSet.remove(obj);
	}


	/**
	 * Add a notification Filter
	 * @param key unique key. If the key exists, the old one will be replaced.
	 * @param filterer <code>NtfxFilterer</code> instance
	 */
	public void addNtfxFilterer(Object key, NtfxFilterer filterer) {
		ntfxFiltererSet.put(key, filterer);
	}

	/**
	 * Register an {@link com.belnonex.iflow.model.wfcore.NtfxFilterer NtfxFilterer} that will be called when a notification occurs.
	 * 
	 * <p>Ignored when notification is disabled.</p>
	 * 
	 * @param id the unique client ID of the User Agent.
	 * @param filterer The NtfxFilterer.
	 */
	public void registerSQListener(long id, NtfxFilterer filterer)
	{
		if (sqntfxDispatcher != null)
		{
			sqntfxDispatcher.registerListner(id, filterer);
		}
	}
	
	/**
	 * UnRegister an {@link com.belnonex.iflow.model.wfcore.NtfxFilterer NtfxFilterer} that will be called when a notification occurs.
	 * 
	 * <p>Ignored when notification is disabled.</p>
	 * 
	 * @param id the unique client ID of the User Agent.
	 * @param filterer The NtfxFilterer.
	 */
	public void unRegisterSQListener(long id, NtfxFilterer filterer)
	{
		if (sqntfxDispatcher != null)
		{
			sqntfxDispatcher.unRegisterListner(id, filterer);
		}
	}
	
	/**
	 * Returns the heart beat interval that the model will send
	 * to the server to notify that the client is alive.
	 */
	public int getHeartBeatInterval() throws RemoteException
	{
		return _server.getHeartBeatInterval();
	}


   	/**
	* Handle connect exceptions
	*/
	private void handleConnectException(Exception e) throws RemoteException, ServerOperationFailed {
		// These three errors indicate a stale or broken stub; the stub is refreshed and the caller
		// retries, while other errors propagate, wrapped if needed.
		if ((e instanceof ConnectException)
			|| (e instanceof NoSuchObjectException)
			|| (e instanceof MarshalException)) {
			refreshServer();
		} else if (e instanceof ServerOperationFailed) {
			throw (ServerOperationFailed)e;
		} else if (e instanceof RemoteException) {
			throw (RemoteException)e;
		} else {
			throw new ServerOperationFailed(e);
		}
	}

	public void setNamingContext(Properties sysProp, String name) throws ModelInternalException {
	}

	
	/**
	 * @see com.belnonex.iflow.model.wfcore.UserAgentServiceProxy#dumpServerStatistics()
	 */
	public String dumpServerStatistics() throws RemoteException, ServerOperationFailed {
		return _server.dumpServerStatistics();
	}
	
	public void postDummySQEvent(Vector listOfIds)
	{
		for (int i=0; i<listOfIds.size(); i++)
		{
			SQNotificationData nd = new SQNotificationData();
			nd.eventType = NotificationTypeEnum.Modify.value(); // Modify
			nd.eventClass = NotificationClassEnum.Any.value();
			nd.procInstId = (Long) listOfIds.get(i);
			// A negative sequence id marks this as a locally generated event rather than a server
			// one.
			nd.sequenceId = -100;
			nd.objectType = NotificationClassEnum.ProcessInstance.value();
			nd.receivedTime = System.currentTimeMillis();
			if (sqntfxQ != null)
			{
				sqntfxQ.append(nd);
			}
		}
	}
	
	
	/**
	 * Create UserAgentServerProxy based on server name and log in the user.
	 */
	public Hashtable proxyLogin(String serverName, Properties sysProps, String name, String password, WFSession session, UserAgentProxy uaProxy, boolean isAdminLogin) throws RemoteException, ServerOperationFailed, WFInternalException {
		synchronized (syncObject) {
			final String serverProxyKey = "SERVER_PROXY";
			final String userAgentProxyKey = "USERAGENT_PROXY";
			// Reuses or creates the cached proxy and logs in through it, not through this
			// instance.
			UserAgentServiceProxy serverProxy = getServer(serverName, sysProps);
			UserAgentProxy userAgentProxy = null;
			
			if (isAdminLogin) {
				userAgentProxy = serverProxy.adminLogin(name, password, session, uaProxy);
			} else {
				userAgentProxy = serverProxy.login(name, password, session, uaProxy);
			}
			
			if ( (serverProxy == null) || (userAgentProxy == null) ) {
				throw new WFInternalException(18351);
			}
			
			Hashtable serverInfo = new Hashtable();
			serverInfo.put(serverProxyKey, serverProxy);
			serverInfo.put(userAgentProxyKey, userAgentProxy);
			
			return serverInfo;
		}
	}
	
	/**
	 * Create UserAgentServerProxy based on server name and logout the user.
	 */
	public void proxyLogout(String serverName, Properties sysProps, UserAgentProxy uaProxy, long userId, boolean forced) throws RemoteException, ServerOperationFailed, WFInternalException {
		synchronized (syncObject) {
			UserAgentServiceProxy uasp = getServer(serverName, sysProps);
			// Removes the client before logging out, which can trigger shutdown of the proxy's
			// resources when it was the last client.
			uasp.removeUserAgentProxy(userId);
			
			if (forced) {
				uaProxy.forceLogout(userId, null);
			} else {
				uaProxy.logout();
			}
		}
	}
	
    private boolean isNotificationDisabled(Properties prop) {    
    	boolean b = false;
    	
    	try {
    		// If the value to the key is not found return value will be null and b value will be false.
    		String isNtfx = prop.getProperty("DisableNotification");
    		// Only the value "true", in any case, disables notification; a missing property or any
    		// other value keeps it enabled.
    		if (!"true".equalsIgnoreCase(isNtfx)) {
    			return b;
    		}
    		b = true;
    	} catch(Exception e) {
			e.printStackTrace();
    	}
    	
    	return b;
    }
}
