package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.model.util.Log;

import java.rmi.RemoteException;

/**
 * The document store calls of one user agent, as used by DMSImpl.
 */
public class DmsServiceProxy
{
	private UserAgentProxy _userAgent;

	/**
	 * @param userAgent the user agent of the session
	 * @param context the session context; the server's document store calls take none
	 */
	DmsServiceProxy(UserAgentProxy userAgent, String context)
	{
		// The context is not kept, since none of the store calls below pass one to the user agent.
		_userAgent = userAgent;
	}

	/** Returns the entries of a folder of the store. */
	Entity[] getDocuments(String path) throws RemoteException, ServerOperationFailed
	{
		// Each call is traced at log level 2. RemoteException and ServerOperationFailed reach the
		// caller unchanged.
		Log.println(2, "DmsServiceProxy.getDocuments");
		return _userAgent.dmsGetDocuments(path);
	}

	/** Returns the root folders of the store. */
	String[] getRootDirectories() throws RemoteException, ServerOperationFailed
	{
		Log.println(2, "DmsServiceProxy.getRootDirectories");
		return _userAgent.dmsGetRootDirectories();
	}

	/** Returns the location from which the client reads documents. */
	String getReadDirectory() throws RemoteException, ServerOperationFailed
	{
		Log.println(2, "DmsServiceProxy.getReadDirectory");
		return _userAgent.dmsGetReadDirectory();
	}

	/** Returns the location to which the client writes documents. */
	String getWriteDirectory() throws RemoteException, ServerOperationFailed
	{
		Log.println(2, "DmsServiceProxy.getWriteDirectory");
		return _userAgent.dmsGetWriteDirectory();
	}

	/** Returns the document folders of a user. */
	String[] getUserDirectories(String userId) throws RemoteException, ServerOperationFailed
	{
		// This goes through the user agent's directory call rather than a dms one, though it sits
		// with the store calls.
		Log.println(2, "DmsServiceProxy.getUserDirectories");
		return _userAgent.dirGetUserDirectories(userId);
	}
}
