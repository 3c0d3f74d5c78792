/*
 * Voting activity node whose due date is read from the stored activity-instance record and cannot
 * be changed through this class.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.VotingActivityNodeInstance;

import java.util.Date;

public class VotingActivityNodeInstanceImpl extends NodeInstanceImpl implements VotingActivityNodeInstance
{
	VotingActivityNodeInstanceImpl(ProcessInstance pi, long niId)
	{
		super(pi, niId);
	}

	public Date getDueDate() throws ModelException
	{
		ActivityInstanceStruct ais = getMyStructE();
		// A stored expiration time of zero or less means no due date, so null is returned.
		if (ais.getDueDateExpirationTime() > 0)
			return new Date(ais.getDueDateExpirationTime());
		return null;
	}

	public void setDueDate(Date newDueDate) throws ModelException
	{
		// Every call throws, so callers cannot set a due date here.
		throw new UnsupportedOperationException("setDueDate() not supported");
	}
}
