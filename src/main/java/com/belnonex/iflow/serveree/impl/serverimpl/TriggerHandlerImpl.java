package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.workflow.TriggerResult;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stateless session bean behind TriggerHandlerSR. Evaluating trigger events comes with the
 * scripts and triggers issue; until then processEventXml fails with 10066.
 */
public class TriggerHandlerImpl implements SessionBean
{
	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public TriggerResult processEventXml(String eventXml) throws ServerOperationFailed
	{
		throw new ServerOperationFailed(10066, "TriggerHandler.processEventXml");
	}
}
