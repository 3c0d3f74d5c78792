package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.workflow.TriggerResult;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/**
 * Remote view (EJB 2.1) of the stateless trigger handler bean, which evaluates external trigger
 * events.
 */
public interface TriggerHandlerSR extends EJBObject
{
	/**
	 * Takes the whole event as one XML string; transport errors come as RemoteException.
	 */
	TriggerResult processEventXml(String eventXml) throws RemoteException, ServerOperationFailed;
}
