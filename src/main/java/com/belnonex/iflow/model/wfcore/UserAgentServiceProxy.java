package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.WFSession;

import java.applet.Applet;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Client-side view of one workflow server: login and logout of user agents, notification filter
 * registration and the session heartbeat.
 */
public interface UserAgentServiceProxy
{
	/**
	 * Returns the name of the server as known by the naming service.
	 */
	public String getServerName();

	/**
	 * Login to the server as a normal user.
	 */
	public UserAgentProxy login(String userSignature, String password, WFSession session, UserAgentProxy uaProxy)
			throws RemoteException, ServerOperationFailed;

	/**
	 * Login to the server as admin.
	 */
	public UserAgentProxy adminLogin(String userName, String password, WFSession session, UserAgentProxy uaProxy)
			throws RemoteException, ServerOperationFailed;

	/**
	 * Login to the server as a connector user.
	 */
	public UserAgentProxy connectorLogin(String userSignature, String password, WFSession session)
		throws RemoteException, ServerOperationFailed;

	/**
	 * Remove the user agent proxy from the server's client table.
	 * @param userId the user agent proxy to be removed.
	 */
	public void removeUserAgentProxy(long userId);

	/**
	 * Remove a notification Filter
	 */
	public void removeNtfxFilterer(Object obj);

	/**
	 * Add a notification Filter
	 * @param obj unique key.
	 * @param ntfx <code>NtfxFilterer</code> instance
	 */
	public void addNtfxFilterer(Object obj, NtfxFilterer ntfx);

	/**
	 * Register an {@link com.belnonex.iflow.model.wfcore.NtfxFilterer NtfxFilterer} that will be called when a notification occurs.
	 * 
	 * @param id the unique client ID of the User Agent.
	 * @param ntfx The NtfxFilterer.
	 */
	public void registerSQListener(long id, NtfxFilterer ntfx);

	/**
	 * UnRegister an {@link com.belnonex.iflow.model.wfcore.NtfxFilterer NtfxFilterer} that will be called when a notification occurs.
	 * 
	 * @param id the unique client ID of the User Agent.
	 * @param ntfx The NtfxFilterer.
	 */
	public void unRegisterSQListener(long id, NtfxFilterer ntfx);

	/**
	 * Returns the heart beat interval that the model will send
	 * to the server to notify that the client is alive.
	 */
	public int getHeartBeatInterval() throws RemoteException;

	/**
	 * Sends a signal to the server that the user session is active
	 */
	public void sendPulse();
	
	/**
	 * Dumps server statistics.
	 * @return the server statistics
	 */
	public String dumpServerStatistics() throws RemoteException, ServerOperationFailed;
	
	/**
	 * post a dummy SequenceEvent from userAgent
	 * @param listOfIds
	 */
	public void postDummySQEvent(Vector listOfIds);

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
			throws WFInternalException;

	/**
	 * Resolves the server again after the connection to it was lost.
	 * @exception ServerOperationFailed thrown if the server cannot be resolved.
	 */
	public void refreshServer() throws ServerOperationFailed;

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
			throws WFInternalException;
	
	/**
	 * Retrieves the list of all accessible servers this client is bound to.
	 * 
	 * @param props - the configured properties of Model
	 * @return the list of available servers
	 * 
	 * @throws WFServerException - if the connection to server is interrupted
	 * @throws WFInternalException - if the connection to server is interrupted
	 * @throws ModelInternalException - if Props is null
	 */
	public String[] getListOfServers(Properties props)
			throws WFServerException, WFInternalException, ModelInternalException;
    
	/**
	 * This method returns a Hashtable containing the server proxy and the user agent proxy.
	 * @param 	serverName			the name of the server to connect to
	 * @param 	sysProps			the connect server system properties
	 * @param 	name				the username
	 * @param 	password			the password
	 * @param 	session				the WFSession
	 * @param 	uaProxy				the UserAgentProxy
	 * @param 	isAdminLogin		whether this login is an admin login.
	 * 
	 * @return 	a Hashtable.
	 * @exception RemoteException	if a RMI exception occurs
	 * @exception ServerOperationFailed	if loggin fail
	 * @exception WFInternalException thrown if any exception occurs
	 */
	public Hashtable proxyLogin(String serverName, Properties sysProps, String name, String password, 
			WFSession session, UserAgentProxy uaProxy, boolean isAdminLogin) throws RemoteException, 
			ServerOperationFailed, WFInternalException;
	
	/**
	 * Logs out the user through the proxy of the named server.
	 * @param 	serverName			the name of the server to connect to
	 * @param 	sysProps			the connect server system properties
	 * @param 	uaProxy				the UserAgentProxy
	 * @param 	userId				the unique id of the user agent
	 * @param 	forced				whether this is a force logout.
	 * 
	 * @exception RemoteException	if a RMI exception occurs
	 * @exception ServerOperationFailed	if logout fails
	 * @exception WFInternalException thrown if any exception occurs
	 */
	public void proxyLogout(String serverName, Properties sysProps, UserAgentProxy uaProxy,
			long userId, boolean forced) throws RemoteException, 
			ServerOperationFailed, WFInternalException;

}
