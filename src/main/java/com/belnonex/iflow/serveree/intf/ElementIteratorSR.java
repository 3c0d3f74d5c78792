package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.IteratorElement;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/**
 * Remote view (EJB 2.1) of the stateful element iterator bean: a server-side cursor over the
 * rows of one list.
 */
public interface ElementIteratorSR extends EJBObject
{
	void useGroups(boolean useGroups) throws RemoteException;

	IteratorElement[] getNextN(long howmany) throws RemoteException, ServerOperationFailed;

	IteratorElement[] getPreviousBatch(long batchEndId, int howmany) throws RemoteException, ServerOperationFailed;

	int estimateCount() throws RemoteException, ServerOperationFailed;

	/**
	 * batchStartId and batchEndId are row keys: values of the first column given to create in
	 * project.
	 */
	IteratorElement[] getNextBatch(long batchStartId, int howmany) throws RemoteException, ServerOperationFailed;
}
