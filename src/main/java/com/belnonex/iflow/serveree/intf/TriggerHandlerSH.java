package com.belnonex.iflow.serveree.intf;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home (EJB 2.1) of the trigger handler bean, bound under the name of the setting
 * TriggerHandlerName.
 */
public interface TriggerHandlerSH extends EJBHome
{
	/**
	 * Stateless bean, so any created instance may serve any event.
	 */
	TriggerHandlerSR create() throws CreateException, RemoteException;
}
