package com.belnonex.iflow.serveree.intf;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home (EJB 2.1) of the stateful user agent bean, bound under the names of the settings
 * UserAgentName, AdminUserAgentName and ConnectorUserAgentName. The user agent service creates
 * one bean per signed-in client.
 */
public interface UserAgentSH extends EJBHome
{
	/**
	 * @param userName the signed-in user
	 * @param password the user's password, kept for the document store
	 * @param clientId the id the user agent service gave the client
	 * @param clientContext the client's context, "userName,clientId"
	 * @param adminUser whether the user is in the admin role
	 */
	UserAgentSR create(String userName, String password, long clientId, String clientContext,
			boolean adminUser) throws CreateException, RemoteException;
}
