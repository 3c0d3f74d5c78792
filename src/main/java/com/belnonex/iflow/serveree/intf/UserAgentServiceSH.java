package com.belnonex.iflow.serveree.intf;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home (EJB 2.1) of the user agent service bean, looked up by the client under the name of the
 * setting UserAgentServiceName.
 */
public interface UserAgentServiceSH extends EJBHome
{
	/**
	 * Takes no arguments; the user signs in later through login on the bean.
	 */
	UserAgentServiceSR create() throws CreateException, RemoteException;
}
