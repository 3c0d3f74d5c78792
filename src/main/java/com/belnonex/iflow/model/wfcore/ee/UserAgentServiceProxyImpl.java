/*
 * Client-side wrapper around a remote user agent service. It keeps one instance per server name in
 * a static cache, filled through getServer or proxyLogin under a shared static lock. The
 * constructor resolves the remote server through ModelConnector, then, unless notification is
 * disabled, creates a pair of notification queues, JMS adapters feeding them (skipped when
 * message-driven beans are deployed), and dispatcher threads draining them. The login methods
 * register each UserAgentProxy in clientTable by client id, and removing the last one through
 * removeUserAgentProxy drops the cache entry and stops dispatching. Login calls that fail on a
 * lost RMI connection call refreshServer and retry.
 */
package com.belnonex.iflow.model.wfcore.ee;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.util.Env;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.wfcore.JmsNtfxAdapterEE;
import com.belnonex.iflow.model.wfcore.NtfxDispatcher;
import com.belnonex.iflow.model.wfcore.NtfxFilterer;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.model.wfcore.SQNtfxDispatcher;
import com.belnonex.iflow.model.wfcore.UserAgentProxy;
import com.belnonex.iflow.model.wfcore.UserAgentServiceProxy;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.serveree.intf.UserAgentSR;
import com.belnonex.iflow.serveree.intf.UserAgentServiceSR;

import java.applet.Applet;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is a wrapper for the UserAgentServiceSR
 *
 */
public class UserAgentServiceProxyImpl implements UserAgentServiceProxy {

	/**
	 * Static cache of proxies shared by every instance, keyed by the cacheName given to the
	 * constructor; getServer passes the server name as that key, while shutdown and failed logins
	 * remove by _serverName.
	 */
	private static Hashtable servers = new Hashtable();

	/**
	 * Client id (as Long) to UserAgentProxy for every user logged in through this instance;
	 * shutdown releases resources only once it is empty.
	 */
	private Hashtable clientTable = new Hashtable();

	/**
	 * Static lock held by getServer, resolveProperties, proxyLogin and proxyLogout, so these calls
	 * are serialized across all instances and no two threads can both construct a proxy for the
	 * same name.
	 */
	private static final Boolean syncObject = new Boolean(true);

	private UserAgentServiceSR _server = null;

	private String _serverName = null;
	private Properties _props = null; 
	
	public static Queue ntfxQ = null;
	public static Queue sqntfxQ = null;
	// This server's own queues. The static ones are those of the server made last, which the
	// message-driven beans feed.
	private Queue _ntfxQ = null;
	private Queue _sqntfxQ = null;
	
	/**
	 * Filterer table shared by reference with every NtfxDispatcher this instance starts; it is
	 * changed only through the synchronized add and remove methods.
	 */
	private Hashtable ntfxFiltererSet = new Hashtable();
	private Vector ntfxDispatcherSet = new Vector();
	/**
	 * Null when notification is disabled, which is why the SQ register and unregister methods
	 * check it.
	 */
	private SQNtfxDispatcher sqntfxDispatcher = null;

	/**
	 * Both null when notification is disabled or message-driven beans are deployed, since the
	 * constructor then never creates them.
	 */
	private JmsNtfxAdapterEE ntfxAdapter = null; 
	private JmsNtfxAdapterEE sqntfxAdapter = null;
	
	/**
	 * Leaves every field unset: no server is resolved and no queue, adapter or thread is created.
	 */
	public UserAgentServiceProxyImpl() {
	}

	/**
	 * Returns the cached proxy for serverName, or builds one; the constructor adds itself to the
	 * cache under serverName, so later calls get the same instance. Any failure, including a
	 * remote one, is replaced by WFInternalException 18351 without its cause.
	 */
	public UserAgentServiceProxy getServer(String serverName, Properties sysProps) throws WFInternalException {
		synchronized (syncObject) {
			UserAgentServiceProxy server = null;
			try {
				Object obj = servers.get(serverName);
				if(obj == null) {
					server = new UserAgentServiceProxyImpl(serverName, sysProps, serverName);
				} else {
					server = (UserAgentServiceProxy) obj;
				}
			} catch (Exception e){
			    WFInternalException wfie = new WFInternalException(18351);
			    throw wfie; 				    				    				
			}				
			return server;
		}
	}
	
	
	/* -------------------------------------------------------------
	 * Re-resolves the server after the connection to it was lost
	 * and creates the notification adapters again for the existing queues.
	 */
	@Override
	public void refreshServer() throws ServerOperationFailed {
		
		/**
		 * Step1: try to get the server from the resolver 
		 */ 
		try {
			ModelConnector.resolveServer(_serverName, _props, this);

			// With MDBs deployed or notification disabled, no adapter was ever created, so there
			// is nothing to rebuild. Otherwise the old adapters are destroyed before new ones are
			// bound to this server's queues.
			if (!isDeployMDB(_props) && !isNotificationDisabled(_props)) {			
				// The same queue objects are handed to the new adapters, so the running dispatcher
				// threads keep draining them and need no restart.
				Queue[] queues = new Queue[2];

				queues[0] = _ntfxQ;
				queues[1] = _sqntfxQ;

				if(ntfxAdapter != null)
					ModelConnector.destroyNtfxAdapter(ntfxAdapter);
				
				if(sqntfxAdapter != null)
					ModelConnector.destroyNtfxAdapter(sqntfxAdapter);
				
				JmsNtfxAdapterEE[] ntfxs = ModelConnector.createNtfxAdapter(_props, queues);
				ntfxAdapter = ntfxs[0];
				sqntfxAdapter = ntfxs[1];
			}		
		} catch (Exception e) {
			// Every failure, from resolving or from adapter creation, becomes
			// ServerOperationFailed 18351 and is logged at level 0 before being thrown.
			ServerOperationFailed sof = new ServerOperationFailed(18351);
			Log.println(0, sof.getMessage());
			throw sof;
		}
	} //end of refresh Server

	/**
	 * The steps run in a fixed order: resolve the server, create the queues, then the adapters,
	 * then the dispatchers. Registration in the cache comes last, so a constructor that throws
	 * never leaves a cached entry.
	 */
	public UserAgentServiceProxyImpl(String name, Properties props, String cacheName)
			throws RemoteException, ServerOperationFailed, WFInternalException {

		_serverName = name;		
		_props = props; 
		
		ModelConnector.resolveServer(_serverName, _props, this);

		if (!isNotificationDisabled(_props)) {
			ntfxQ = _ntfxQ = new Queue();
			sqntfxQ = _sqntfxQ = new Queue();
			if (!isDeployMDB(_props)) {
				Queue[] queues = new Queue[2];
				queues[0] = _ntfxQ;
				queues[1] = _sqntfxQ;
				JmsNtfxAdapterEE[] ntfxs = ModelConnector.createNtfxAdapter(props, queues);
				ntfxAdapter = ntfxs[0];
				sqntfxAdapter = ntfxs[1];
			}			
			// The flag lets the finally block clean up after a failed thread start without
			// catching the exception, so the original exception still reaches the caller.
			boolean started = false;
			try {
				// The property may be absent or non-numeric; startNtfxDisptchThrd falls back to
				// one thread in that case.
				startNtfxDisptchThrd(props.getProperty("NumberOfDispatcherThread")); 
				startSQNtfxDisptchThrd();
				started = true;
			} finally {
				if (!started)
					releaseNtfxDispatching();
			}
		}

		servers.put(cacheName, this);
	}

	/**
	 * Used only when the constructor fails part way. It stops any dispatchers already started,
	 * shuts down both queues and destroys whichever adapters exist. The null checks cover the MDB
	 * case, which creates no adapters, and a failure before the SQ dispatcher was made.
	 */
	private void releaseNtfxDispatching() {
		Enumeration e = ntfxDispatcherSet.elements();
		while (e.hasMoreElements())
			((NtfxDispatcher) e.nextElement()).stopThread();
		ntfxDispatcherSet.clear();
		if (sqntfxDispatcher != null)
			sqntfxDispatcher.stopThread();
		_ntfxQ.shutdown();
		_sqntfxQ.shutdown();
		if (ntfxAdapter != null)
			ModelConnector.destroyNtfxAdapter(ntfxAdapter);
		if (sqntfxAdapter != null)
			ModelConnector.destroyNtfxAdapter(sqntfxAdapter);
	}
	

	/**
	 * The shutdown method is invoked when a client decides to logout.
	 * Once no clients are left, the server entry, shared caches and
	 * notification dispatching are released.
	 */
	private void shutdown() {
		// Called after a client is removed and after a failed proxyLogin; it does nothing while
		// any client is still registered.
		Log.println(3, "UserAgentServiceProxy.shutdown()");
		if (clientTable.size() == 0) {
			servers.remove(_serverName);

			// The process caches are static and shared by all servers, so they are cleared only
			// when the last cached server is gone.
			if (servers.isEmpty()) {
				// release shared memory and cache for saving memory
				if (ProcessDefinitionProxy.pdStructShare != null)
					ProcessDefinitionProxy.pdStructShare.clear();
				if (ProcessDefinitionProxy.pdCache != null)
					ProcessDefinitionProxy.pdCache.clear();
				if (ProcessInstanceProxy.piSharedStruct != null)
					ProcessInstanceProxy.piSharedStruct.clear();
				if (ProcessInstanceProxy.procInstCache != null)
					ProcessInstanceProxy.procInstCache.clear();
			}
			if (!isNotificationDisabled(_props)) {
				NtfxDispatcher ntfx;
	
				// A cached instance with notification enabled finished its constructor, so both
				// dispatchers exist at this point.
				sqntfxDispatcher.stopThread();
				_sqntfxQ.shutdown();
			
				// The static queue is dropped only while it is still this server's.
				if (sqntfxQ == _sqntfxQ)
					sqntfxQ = null;
	
				ModelConnector.destroyNtfxAdapter(sqntfxAdapter);
							
				// Each dispatcher thread is stopped before the queue it reads is shut down.
				Enumeration e = ntfxDispatcherSet.elements();
				if (e != null) {
					while (e.hasMoreElements()) {
						ntfx = (NtfxDispatcher) e.nextElement();
						ntfx.stopThread();
						ntfx = null;
					}
					_ntfxQ.shutdown();
					if (ntfxQ == _ntfxQ)
						ntfxQ = null;
				}
				
				ModelConnector.destroyNtfxAdapter(ntfxAdapter);
				
				// Emptying both collections leaves the instance with no filterers and no
				// references to the stopped threads.
				ntfxFiltererSet.clear();
				ntfxDispatcherSet.clear();
			} //end of !isNotificationDisabled	
		}
			
	}

	public Properties resolveProperties(Applet applet, Properties props, String args[]) throws WFInternalException {
		synchronized (syncObject) {
			return ModelConnector.resolveProperties(applet, props, args);
		}
	}


	public UserAgentServiceSR getWrappedObject() {
		return _server;
	}

	public void setWrappedObject(UserAgentServiceSR server) throws WFInternalException {
		_server = server;
	}

	public String getServerName() {
		return _serverName;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}
	
	/**
	 * Splits NamingProviderURL on UrlSeparator. For example "h1;h2" with separator ";" gives
	 * {"h1","h2"}. StringTokenizer treats each character of the separator as a delimiter and skips
	 * empty tokens. Without a separator the whole string is the only entry. A null props throws
	 * error 18833, and any other failure becomes WFServerException 18804.
	 */
	public String[] getListOfServers(Properties props) throws WFServerException,WFInternalException, ModelInternalException {		
		if(props == null) {
			throw new ModelInternalException(18833, 
			"Please complete the initialization sequence and retry");
		}
		// Placeholder single-entry list returned when no naming URL is configured.
		String[] serverList = {"NO SERVER IS AVAILABLE"};
		try {
			String urls = props.getProperty("NamingProviderURL");
			if(urls == null){
				return serverList;
			}
			String urlSeparator =props.getProperty("UrlSeparator"); 
			if(urlSeparator != null && urlSeparator.length() > 0){				
				
				StringTokenizer st = new StringTokenizer(urls, urlSeparator);
				serverList = new String[st.countTokens()];	
				int k=0;
				while(st.hasMoreTokens()){				
					String url = st.nextToken();
					serverList[k]=url;
					k++;					
				}
			} else {
				serverList = new String[1];											
				serverList[0]=urls;										
			}	
		} catch(Exception e){
			WFServerException sof = new WFServerException(18804,e);
			Log.println(0, "UserAgentServiceProxyImpl.getListOfServers: " + sof);
			throw sof;			
		}
		return serverList;
	}

	/**
	 * This method is called only once at the time of initialization
	 */
	private synchronized void startNtfxDisptchThrd(String sdispThrdNo) {
		NtfxDispatcher dispatcher;
		int dispThrdNo = 1;
		
		try{
			if(sdispThrdNo != null){
				dispThrdNo = Integer.valueOf(sdispThrdNo).intValue();
				if(dispThrdNo < 1)
					dispThrdNo = 1;
			}
			
		} catch (Exception e){
			dispThrdNo = 1;
		}
		
		for(int i = 0; i < dispThrdNo; i++ ){
			dispatcher = new NtfxDispatcher(_ntfxQ, i, ntfxFiltererSet);
			ntfxDispatcherSet.addElement(dispatcher);
			dispatcher.start();
		}
	} //end of startNtfxDispatchThrd

	private synchronized void startSQNtfxDisptchThrd() throws WFInternalException {
		
		sqntfxDispatcher = new SQNtfxDispatcher(_sqntfxQ, 1);
		sqntfxDispatcher.start();
	} 

	/**
	 * Logs the user in; an existing proxy is re-registered under the new client id.
	 */
	public UserAgentProxy login(String name, String password, WFSession wfs, UserAgentProxy uaProxy)
			throws RemoteException, ServerOperationFailed {
		// Sentinel key for a fresh proxy; the later remove on it matters only if some entry has id
		// -1.
		long oldClientId = -1; 
		
		if (uaProxy == null)
			uaProxy = new UserAgentProxyImpl(wfs);
		else {
			oldClientId = uaProxy.getLocalClientId();
		}

		// The server receives the client version and build in front of the user name, e.g. name
		// "bob" becomes "Version=<vVersion>,Build=<vBuild>,bob".
		String userSignature = 
			"Version="+Env.vVersion+",Build="+Env.vBuild+"," 
			+name; 
		// Retry loop: for a ConnectException, NoSuchObjectException or MarshalException,
		// handleConnectException refreshes the server and returns, so login is attempted again
		// with no retry limit. Any other exception leaves the loop by being thrown.
		while (true) {
			try {
				UserAgentSR ua = _server.login(userSignature, password);

				uaProxy.setWrappedObject(ua);

				// On a re-login the proxy's old id is dropped and the proxy is stored under the
				// new client id the server assigned.
				clientTable.remove(new Long(oldClientId));
				clientTable.put(new Long(ua.getClientId()), uaProxy);
				return uaProxy;
			} catch (ServerOperationFailed sof) {
				// When the login is refused and no client is registered, the cache entry is
				// dropped so the next getServer builds a new instance.
				if (clientTable.size() == 0) {
					servers.remove(_serverName);
				}
				throw sof;
			} catch (Exception e) {
					handleConnectException (e);
			}
		}
	} // end login

	/**
	 * Same flow as login, including proxy reuse and retry, but through the server's admin login.
	 */
	public UserAgentProxy adminLogin(String name, String password, WFSession wfs, UserAgentProxy uaProxy)
			throws RemoteException, ServerOperationFailed {

		long oldClientId = -1; 
		// check if the caller is refreshing his client again ....
		if (uaProxy == null) {
			uaProxy = new UserAgentProxyImpl(wfs);
		} else
			oldClientId = uaProxy.getLocalClientId();

		String userSignature = 
			"Version="+Env.vVersion+",Build="+Env.vBuild+"," 
			+ name; 					

		while (true) {
			try {
				UserAgentSR ua = _server.adminLogin(userSignature, password);

				uaProxy.setWrappedObject(ua);

				clientTable.remove(new Long(oldClientId));
				clientTable.put(new Long(ua.getClientId()), uaProxy);
				return uaProxy;
			} catch (ServerOperationFailed sof) {
				if (clientTable.size() == 0) {
					servers.remove(_serverName);
				}
				throw sof;
			}
			catch (Exception e) {				
					handleConnectException (e);								
			}
		}
	} // end adminLogin

	/**
	 * Always builds a new proxy, so there is no old client id to remove before registering.
	 */
	public UserAgentProxy connectorLogin(String name, String password, WFSession wfs)
			throws RemoteException, ServerOperationFailed {
		UserAgentProxy uaProxy = new UserAgentProxyImpl(wfs);
		String userSignature = 
			"Version="+Env.vVersion+",Build="+Env.vBuild+"," 
			+ name; 
			while (true){			
				try {
					UserAgentSR ua = (UserAgentSR)_server.connectorLogin(userSignature, password);
		
					uaProxy.setWrappedObject(ua);
		
					clientTable.put(new Long(ua.getClientId()), uaProxy);
					return uaProxy;
				} catch (ServerOperationFailed sof) {
					if (clientTable.size() == 0) {
						servers.remove(_serverName);
					}
					throw sof;
				}
				catch (Exception e) {				
						handleConnectException (e);								
				}
			}
	}

	/**
	 * Removal comes first so that shutdown sees the updated count and tears down when this was the
	 * last client.
	 */
	public void removeUserAgentProxy(long userId) {
		Log.println(2, "removeUserAgentProxy : " + userId);
		clientTable.remove(new Long(userId));
		shutdown();
	} //end of removeUserAgentProxy

	/**
	 * Only logs; no remote call is made.
	 */
	public void sendPulse() {
		Log.println(2, "UserAgentServiceProxy.sendPulse");
	}

	public synchronized void removeNtfxFilterer(Object key) {
		ntfxFiltererSet.remove(key);
	}

	public synchronized void addNtfxFilterer(Object key, NtfxFilterer filterer) {
		ntfxFiltererSet.put(key, filterer);
	}

	/**
	 * Ignored when notification is disabled, because no SQ dispatcher exists then.
	 */
	public void registerSQListener(long id, NtfxFilterer filterer) {
		if (sqntfxDispatcher != null) {
			sqntfxDispatcher.registerListner(id, filterer);	
		}

	}

	public void unRegisterSQListener(long id, NtfxFilterer filterer) {
		if (sqntfxDispatcher != null)
			sqntfxDispatcher.unRegisterListner(id, filterer);
	}


	public void setNamingContext(Properties sysProp, String name)
			throws ModelInternalException
	{
	}

	/**
	 * Returns -1 without contacting the server.
	 */
	public int getHeartBeatInterval()
			throws RemoteException
	{
		return -1;
	}

	public String dumpServerStatistics() throws RemoteException,
			ServerOperationFailed {
		return _server.dumpServerStatistics();
	}

	/**
	 * The handleConnectException is a helper method to determine the type of
	 * connectException it is.
	 * if the exception is such that the server is perhaps down, the method
	 * attempts to look up the server again to see if it has been restarted
	 * 
	 */
	private void handleConnectException (Exception e) 
			throws RemoteException, ServerOperationFailed{

		// These three RMI failures are treated as a lost connection. refreshServer runs and this
		// method returns normally, so the calling login loop tries again; if the refresh fails,
		// its ServerOperationFailed propagates. Other exceptions keep their type when they are
		// ServerOperationFailed or RemoteException and are wrapped otherwise.
		if (e instanceof java.rmi.ConnectException ||
					e instanceof java.rmi.NoSuchObjectException ||
					e instanceof java.rmi.MarshalException)	{			
					refreshServer();										
		}
		else if (e instanceof ServerOperationFailed)
			throw (ServerOperationFailed)e;
		else if (e instanceof RemoteException)
			throw (RemoteException) e;
		else 
			throw new ServerOperationFailed(e);
	} // end handleConnectException

	/**
	 * For each id, appends a synthetic Modify event for a process instance, with sequenceId -100,
	 * to this server's SQ queue. Elements must be Long, or the cast throws. Nothing is queued when
	 * notification is disabled and the queue is null.
	 */
	public void postDummySQEvent(Vector listOfIds) {
		SQNotificationData nd;
		for(int i = 0; i < listOfIds.size(); i++) {
			nd = new SQNotificationData();
			nd.eventType = NotificationTypeEnum.Modify.value();
			nd.eventClass = NotificationClassEnum.Any.value();
			nd.procInstId = (Long) listOfIds.get(i);
			nd. sequenceId = -100;
			nd.objectType = NotificationClassEnum.ProcessInstance.value();
			nd.receivedTime = System.currentTimeMillis();
			if(_sqntfxQ != null)
				_sqntfxQ.append(nd);
		}
	}
	
	/**
	 * login the server user agent proxy for a user
	 * 
	 * @param serverName
	 * @param sysProps
	 * @param name
	 * @param password
	 * @param wfs
	 * @param uaProxy
	 * @param isAdminLogin
	 * @return	contains UserAgentServiceProxy and UserAgentProxy for a given server and user
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 * @throws WFInternalException	
	 */
	@Override
	public Hashtable proxyLogin(String serverName, Properties sysProps, String name, String password, WFSession wfs, UserAgentProxy uaProxy,
							boolean isAdminLogin) throws RemoteException, ServerOperationFailed, WFInternalException {
		// Everything runs under the static lock. On any failure, shutdown is called on the proxy,
		// which releases it only if it has no clients, and the cause is wrapped in
		// ServerOperationFailed, including a ServerOperationFailed itself.
		UserAgentServiceProxy serverProxy = null;
		try {
	        synchronized (syncObject) {		
				String serverProxyKey = "SERVER_PROXY";
				String userAgentProxyKey = "USERAGENT_PROXY";
				serverProxy = getServer(serverName, sysProps);

				UserAgentProxy userAgentProxy = null;
				if (isAdminLogin) {
					userAgentProxy = serverProxy.adminLogin(name, password, wfs, uaProxy);
				} else {
					userAgentProxy = serverProxy.login(name, password, wfs, uaProxy);
				}

				if (serverProxy != null && userAgentProxy != null) {
					Hashtable serverInfo = new Hashtable();
					serverInfo.put(serverProxyKey, serverProxy);
					serverInfo.put(userAgentProxyKey, userAgentProxy);
					return serverInfo;
				} else {
					throw new WFInternalException(18351);
				} 			
			}
		} catch (Exception e) {
			if (serverProxy != null) {
				((UserAgentServiceProxyImpl)serverProxy).shutdown();
			}
			throw new ServerOperationFailed(e);
		}		
	}
	
	/**
	 * logout for a user on a given server
	 * 
	 * @param serverName
	 * @param sysProps
	 * @param uaProxy
	 * @param userId
	 * @param forced
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 * @throws WFInternalException	
	 */   
	@Override
	public void proxyLogout(String serverName, Properties sysProps, UserAgentProxy uaProxy, long userId, boolean forced ) throws RemoteException, ServerOperationFailed,
			WFInternalException {
		// If no proxy is cached for serverName, getServer constructs one here. The client is
		// removed locally, possibly shutting the proxy down, before the remote logout or forced
		// logout runs.
		synchronized (syncObject) {	
			UserAgentServiceProxy uasp = getServer(serverName, sysProps);
			uasp.removeUserAgentProxy(userId);
			if (forced) {
				uaProxy.forceLogout(userId, null); 
			} else {
				uaProxy.logout();
			}
		}
	}
	
	/**
	 * Only "true" in any case disables notification. A missing value gives false, and a null props
	 * raises an exception that is printed and also gives false.
	 */
	private boolean isNotificationDisabled(Properties prop)
	{
		String isNtfx;
		try {
			isNtfx = prop.getProperty("DisableNotification");
		
			if(!"true".equalsIgnoreCase(isNtfx))
				return false;
		
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only "yes" in any case counts as deployed; a missing value or a failing lookup gives false.
	 */
	private boolean isDeployMDB(Properties prop)
	{
		String isDeploy;
		try {
			isDeploy = prop.getProperty("DeployMessageDrivenBeans");
		
			if(!"yes".equalsIgnoreCase(isDeploy) )
				return false;
		
		} catch(Exception e) {
			return false;
		}
		
		return true;
	}
} // end UserAgentServiceProxyImpl
