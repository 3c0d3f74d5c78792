package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;

import java.rmi.RemoteException;

/**
 * A process definition (plan) as the script host objects act on it.
 */
public interface BaseProcessDefinitionIntf
{
	/**
	 * Unlike the getAllDetails of an instance, this one takes no client context and throws no
	 * checked exception.
	 */
	ProcessDefinitionStruct getAllDetails();

	/** Creates an instance with the given fields, data values and attachments, and starts it. */
	BaseProcessInstanceIntf startNewProcessWithData(ProcessInstanceAVLElement[] fields, NameValueStruct[] dataSet,
		NameValueStruct[] attachments, String clientContext) throws RemoteException, ServerOperationFailed;
}
