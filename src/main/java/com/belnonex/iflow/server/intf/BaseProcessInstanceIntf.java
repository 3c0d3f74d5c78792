package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;

/**
 * A process instance as the script host objects act on it.
 */
public interface BaseProcessInstanceIntf
{
	/**
	 * A plain getter: it takes no client context and throws nothing checked.
	 */
	long getTWFElementId();

	ProcessInstanceStruct getAllDetails(String clientContext) throws ServerOperationFailed;

	/**
	 * Needs the client context because the lock belongs to a caller.
	 */
	boolean isLockedForEdit(String clientContext) throws ServerOperationFailed;

	/**
	 * Returns the same struct type as getAllDetails.
	 */
	ProcessInstanceStruct commitEditForEnactment(String clientContext, ProcessEditStruct edit)
		throws ServerOperationFailed;

	/** @return the arrow instances the assignee of the activity instance may choose */
	ArrowInstanceStruct[] getChoiceArrowInstances(long activityInstanceId, String clientContext)
		throws ServerOperationFailed;

	/**
	 * Completes the work item of the activity instance with the choice of the arrow instance,
	 * for a connector or trigger acting under clientContext.
	 */
	void connectormakeChoice(long workItemId, long activityInstanceId, long arrowInstanceId, String clientContext)
		throws ServerOperationFailed;
}
