package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/**
 * Remote view (EJB 2.1) of the user agent service bean, which signs users in and hands each one
 * its own user agent bean.
 */
public interface UserAgentServiceSR extends EJBObject
{
	/**
	 * Signs a user in.
	 * @param userSignature "Version=...,Build=...,userName"
	 */
	UserAgentSR login(String userSignature, String password) throws RemoteException, ServerOperationFailed;

	/** Signs a user in who must have admin rights. */
	UserAgentSR adminLogin(String userSignature, String password) throws RemoteException, ServerOperationFailed;

	/** Signs a connector in. */
	UserAgentSR connectorLogin(String userSignature, String password) throws RemoteException, ServerOperationFailed;

	/** Returns the server's statistics as text. */
	String dumpServerStatistics() throws RemoteException, ServerOperationFailed;
}
