package com.belnonex.iflow.serveree.impl.serverimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import javax.ejb.SessionSynchronization;

/**
* This class represents an agent of a given client on the server-side. It is implemented as a session bean.
*/
public class UserAgentImpl implements UserAgent, SessionSynchronization
{
	public String localClientContext;
	public DebugLog dLog;
	protected boolean bPost = false;
	
	/**
	 * Replaces every client-assigned id in the definition with a new database id and rewires the
	 * references between the parts. The struct is changed in place and also returned. The activity
	 * loop must run before the arrow loop, because the arrows are remapped inside it. Any failure
	 * is wrapped as error 10417, and the connection is always released.
	 */
	private ProcessDefinitionStruct changeIds(ProcessDefinitionStruct procDefStruct) throws ServerOperationFailed {
		DbServiceSR dbService = null;
		try {
			dbService = LookupService.getDbService();
			// The process id is taken first because every child part below copies it.
			procDefStruct.processDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ProcessDefinition, dbService);
			if (procDefStruct.dataset != null) {
				procDefStruct.dataset.definitionId = procDefStruct.processDefinitionId;
			}
			// negate all client assigned activityDefinitionId
			for (int j = 0; j < procDefStruct.arrowDefinitions.length; j++) {
				// Arrow endpoints are negated first so client-assigned ids cannot be confused with
				// new server ids during remapping. A server id that equals a client id stays
				// positive and never matches the negated key. Example: client ids 1 and 2, server
				// ids 2 and 7: after negation the endpoints are -1 and -2, so giving activity 1
				// the server id 2 leaves the still-pending -2 alone.
				procDefStruct.arrowDefinitions[j].srcActivityDefinitionId = - procDefStruct.arrowDefinitions[j].srcActivityDefinitionId;
				procDefStruct.arrowDefinitions[j].targetActivityDefinitionId = - procDefStruct.arrowDefinitions[j].targetActivityDefinitionId;
			}
			
			// activity definitions
			for (int i   = 0; i < procDefStruct.activityDefinitions.length; i++) {
				// The client id must be saved before it is overwritten, because the arrow
				// remapping below still needs it.
				long clientAssignedId = procDefStruct.activityDefinitions[i].activityDefinitionId;

				// Each activity gets a fresh id from the database, and its dataset, triggers and
				// timers are keyed to that new id.
				procDefStruct.activityDefinitions[i].activityDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ActivityDefinition, dbService);
				procDefStruct.activityDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
				if (procDefStruct.activityDefinitions[i].dataset != null) {
					procDefStruct.activityDefinitions[i].dataset.definitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
				}

				// correct arrow
				for (int j = 0; j < procDefStruct.arrowDefinitions.length; j++) {
					// Matches the negated client id, so each endpoint is rewritten at most once.
					// An endpoint whose client id matches no activity stays negative after the
					// loop.
					if (procDefStruct.arrowDefinitions[j].srcActivityDefinitionId == - clientAssignedId)
						procDefStruct.arrowDefinitions[j].srcActivityDefinitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
					if (procDefStruct.arrowDefinitions[j].targetActivityDefinitionId == - clientAssignedId)
						procDefStruct.arrowDefinitions[j].targetActivityDefinitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
				}

				// activity triggers
				for (int k = 0; k < procDefStruct.activityDefinitions[i].triggerDefinitions.length; k++) {
					// Activity triggers draw their ids from the ActivityTimer sequence, the same
					// one used for activity timers below.
					procDefStruct.activityDefinitions[i].triggerDefinitions[k].id = LookupService.getDbObjectId(DbObjectTypeEnum.ActivityTimer, dbService);
					procDefStruct.activityDefinitions[i].triggerDefinitions[k].processDefinitionId = procDefStruct.processDefinitionId;
					procDefStruct.activityDefinitions[i].triggerDefinitions[k].activityDefinitionId = procDefStruct.activityDefinitions[i].activityDefinitionId;
				}
			}

			// activity timers
			for (int j = 0; j < procDefStruct.activityDefinitions.length; j++) {
				for (int k = 0; k < procDefStruct.activityDefinitions[j].timerDefinitions.length; k++) {
					procDefStruct.activityDefinitions[j].timerDefinitions[k].timerDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ActivityTimer, dbService);
					procDefStruct.activityDefinitions[j].timerDefinitions[k].activityDefinitionId = procDefStruct.activityDefinitions[j].activityDefinitionId;
				}
			}

			// arrows
			for (int i = 0; i < procDefStruct.arrowDefinitions.length; i++) {
				procDefStruct.arrowDefinitions[i].arrowDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ArrowDefinition, dbService);
				procDefStruct.arrowDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
			}

			// process timers
			for (int i = 0; i < procDefStruct.timerDefinitions.length; i++) {
				procDefStruct.timerDefinitions[i].timerDefinitionId = LookupService.getDbObjectId(DbObjectTypeEnum.ProcessTimer, dbService);
				procDefStruct.timerDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
			}

			// process triggers
			for (int i = 0; i < procDefStruct.triggerDefinitions.length; i++) {
				// Process triggers draw their ids from the ProcessTimer sequence, the same one
				// used for process timers.
				procDefStruct.triggerDefinitions[i].id = LookupService.getDbObjectId(DbObjectTypeEnum.ProcessTimer, dbService);
				procDefStruct.triggerDefinitions[i].processDefinitionId = procDefStruct.processDefinitionId;
			}

		} catch(Exception ex) {
			ServerOperationFailed sof = new ServerOperationFailed(10417,ex);
			dLog.prn(0,"changeIds: "+sof);
			throw sof;
		} finally {
			// dbService stays null if the lookup failed, so it is released only when it was
			// obtained.
			if (dbService != null) {
				LookupService.releaseConnectionLogErrors(dbService);
				dbService = null;
			}
		}
		return procDefStruct;
	}
		
	
	/*
	 * The following methods operate on ProcessDefinition type of objects
	 */
	
	public long pdStartNewProcessWithData(long pdId, ProcessInstanceAVLElement[] avl, NameValueStruct[] dataSetAvl, NameValueStruct[] attachments, String notUsed)
	throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdStartNewProcessWithData pdid=" + pdId);
		}
		
		try
		{   
			this.checkMaxEvents("pdStartNewProcessWithData");
			ProcessDefinitionER pd = null;
			pd = getProcDefFromCache(pdId,localClientContext);
			
			{
				// A non-empty message means the definition is invalid. The start is refused with
				// error 18828, which is then wrapped as 10208 by the catch below.
				String errMsg = validateProcessDefinition(pd.getAllDetails(),null);
				if(errMsg.length() > 0)
				{
					ServerOperationFailed sof = new ServerOperationFailed(18828,errMsg);
					dLog.prn(0,"UserAgentImpl.pdStartNewProcessWithData: "+sof);
					throw sof;
				}
			}
			
			ProcessInstanceER pi = (ProcessInstanceER) pd.startNewProcessWithData(avl,dataSetAvl,attachments,localClientContext);
			long piId = pi.getTWFElementId();
			
			// The definition's own events are queued first, then the instance's events. The SQ
			// notifications in this call come from pi, not pd.
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pi.getSQNotificationsToPost(),null);

			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(), pi.getVmsToPost(),pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			// Set only after both queues are filled, so an exception never leaves bPost true for
			// this call.
			bPost = true;
	    	return piId;
		}
		catch (Exception e)
		{   
			// An outcome of 0 is set on every failure path of a modifying method. Read-only
			// getters leave it alone.
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10208, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdStartNewProcessWithData");
	    	throw sof;
		}
    }
	
	/**
	 * Same flow as pdStartNewProcessWithData, but with no initial data. Only the definition's
	 * events are queued, and failure is reported as error 10401.
	 */
	public long pdCreateProcess(long pdId, String notUsed)
		throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdCreateProcess pdid=" + pdId);
		}
		
		try
		{	
			this.checkMaxEvents("pdCreateProcess");
			ProcessDefinitionER pd = null;
			pd = getProcDefFromCache(pdId,localClientContext);
			{
				String errMsg = validateProcessDefinition(pd.getAllDetails(),null);
				if(errMsg.length() > 0)
				{
					ServerOperationFailed sof = new ServerOperationFailed(18828,errMsg);
					dLog.prn(0,"UserAgentImpl.pdCreateProcess: "+sof);
					throw sof;
				}
			}
			ProcessInstanceER piEr = pd.createProcess(localClientContext);
			long piId = piEr.getTWFElementId();
			
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;
	    	return piId;
		}
		catch (Exception e)
		{	
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10401, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdCreateProcess");
	    	throw sof;
		}
	}
	
	public ActivityTimerDefinitionStruct pdGetActivityTimerDefinition(long pdId, 
			long actDefId, 
			long actTimerDefId, String notUsed) throws ServerOperationFailed
	{
    	if (DebugLog.TRACE_INF) {
			dLog.prn("pdGetActivityTimerDefinition pdid=" + pdId);
		}
    	
    	try {
    		ProcessDefinitionER pd = getProcDefFromCache(pdId, localClientContext);
    		return pd.getActivityTimerDefinition(actDefId, actTimerDefId, localClientContext);
    	} catch (Exception e) {
    		ServerOperationFailed sof = new ServerOperationFailed
    		(10454, e, Long.toString(pdId));
    		dLog.prnEx(sof,"pdGetActivityTimerDefinition");
    		throw sof;
    	}
    }

	public ProcessDefinitionStruct pdGetAllDetails(long pdId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdGetAllDetails pdid=" + pdId);
		}
		
		try
		{	
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			return pd.getAllDetails(localClientContext);
		}
		catch (Exception e)
		{	
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10002, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdGetAllDetails");
	    	throw sof;
		}
	}
		
	public void pdSetProcessDataSetDefinition(long pdId, DataSetDefinitionStruct dataSetDefinition, String notUsed)
			throws ServerOperationFailed 
	{
    	if (DebugLog.TRACE_INF) {
			dLog.prn("pdSetProcessDataSetDefinition pdid=" + pdId);
		}
    	
    	try {
    		ProcessDefinitionER pd = getProcDefFromCache(pdId, localClientContext);
    		pd.setProcessDataSetDefinition(dataSetDefinition, localClientContext);
    	} catch (Exception e) {
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed
    		(10064, e, Long.toString(pdId));
    		dLog.prnEx(sof,"pdSetProcessDataSetDefinition");
    		throw sof;
    	}
    }
	
	public boolean pdIsLockedForEdit(long pdId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdIsLockedForEdit pdid=" + pdId);
		}
		
		try
		{
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			return pd.isLockedForEdit(localClientContext);
		}
		catch (Exception e)
		{
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10003, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdIsLockedForEdit");
	    	throw sof;
		}
	}
	
	/**
	 * Returns the sequence id from pd.edit. The value -1 is only an initial value and is never
	 * returned, because a failure throws instead.
	 */
	public int pdEdit(long pdId, String notUsed) throws ServerOperationFailed
	{
		int seqId = -1;
		
		if (DebugLog.TRACE_INF) {
			dLog.prn("IflowFacadeImpl.pdEdit(): pdid=" + pdId);
		}
		
		try
		{
			ProcessDefinitionER pd = null;
			pd = getProcDefFromCache(pdId,localClientContext);
			
			seqId = pd.edit(localClientContext);
			return seqId;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10019, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdEdit");
	    	throw sof;
		}
	}
	
	/**
	 * Commits the edited definition. It then deletes from the database every closed instance of
	 * this definition, skipping the per-instance security check, and then queues the events. A
	 * failure at any step rolls back the whole transaction with error 10206.
	 */
	public ProcessDefinitionStruct pdCommit(long pdId, ProcessDefinitionStruct procDefStruct, String notUsed)
			throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdCommit pdid=" + pdId);
		}
		
		ProcessDefinitionStruct pds = null;
		DbServiceSR dbConn = null;
		try 
		{
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			pds = pd.commit(procDefStruct, localClientContext);
			/* delete all closed processInstances of this process - from DB - after
			 * commit changes
			 */
			dbConn = LookupService.getDbService();
			// The ids are looked up after the commit, so deletions apply to instances closed under
			// the committed definition.
			long procInsts[] = getClosedProcessIds(pd.getTWFElementId(), null, dbConn);
			for (int i = 0; i < procInsts.length; i++) {
				deleteProcessInstanceNoSecurityCheck(procInsts[i], localClientContext);
			}
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;		
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed
				(10206, e, Long.toString(pdId));
			dLog.prnEx(sof,"pdCommit");
			throw sof;
		} 
		finally {
			if (dbConn != null) 
			{
				LookupService.releaseConnectionLogErrors(dbConn);
				dbConn = null;
			}
		}
		return pds;
	}
	
	public void pdCancel(long pdId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("pdCancel pdid=" + pdId);
		}
		
		try
		{
			ProcessDefinitionER pd = getProcDefFromCache(pdId,localClientContext);
			pd.cancel(localClientContext);
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(), null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;
		}
		catch (Exception e)
		{ 
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10205, e, Long.toString(pdId));
	    	dLog.prnEx(sof,"pdCancel");
	    	throw sof;
		}
	}
	
	/**
	 * The definition is located through trigger.processDefinitionId, so trigger must not be null.
	 * Failure is error 21041, which carries no id argument.
	 */
	public int pdSetTriggerState(TriggerDefinitionStruct trigger, int state) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("pdSetTriggerState()");
		
		try
		{
			ProcessDefinitionER pd = getProcDefFromCache(trigger.processDefinitionId,localClientContext);
			int newState = pd.setTriggerState(trigger,state,localClientContext);
			updateEventVector(pd.getNotificationsToPost(),pd.getEnactmentsToPost(),null,pd.getSQNotificationsToPost(),pd.getTimerInstanceToPost());
			bPost = true;
			return newState;
		}
		catch (Exception e)
		{   
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(21041, e);
	    	dLog.prnEx(sof,"pdSetTriggerState");
	    	throw sof;
		}
	}
	

	/*
	 * The following methods operate on a ProcessInstance type of objects
	 */
	
	// returns the id of the process definition from which this process was created
	public long piGetProcessDefinitionId(long piId, String notUsed) throws ServerOperationFailed
	{
    	if (DebugLog.TRACE_INF) {
			dLog.prn("piGetProcessDefinitionId piid=" + piId);
		}
    	
    	try
    	{
        	ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
            ProcessDefinitionER pdEr = pi.getProcessDefinition(localClientContext);
            long pdId = pdEr.getTWFElementId();
            return pdId;
    	}
    	catch (Exception e)
    	{   
        	ServerOperationFailed sof = new ServerOperationFailed 
        		(10003, e, Long.toString(piId));
        	dLog.prnEx(sof,"piGetProcessDefinitionId");
        	throw sof;
    	}
    }
	
	/**
	 * editProcess is passed straight to the instance edit. The edit's events are queued even
	 * though nothing has been committed yet.
	 */
	public int piEdit(long piId, String notUsed, boolean editProcess) throws ServerOperationFailed
	{
		int seqId = -1;
    	
    	if (DebugLog.TRACE_INF) {
			dLog.prn("piEdit piid=" + piId);
		}
		
    	try
    	{
    		ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
    		seqId = pi.edit(localClientContext, editProcess);
    		updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(),null,pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
    		bPost = true;
    		
    		return seqId;
    	}
    	catch (Exception e)
    	{  
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed 
    			(10072, e, Long.toString(piId));
    		dLog.prn(0,"piEdit: "+sof);
    		throw sof;	
    	}

	}
	
	public ProcessInstanceStruct piCommit(long piId,ProcessEditStruct pes, String notUsed) throws ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		
		if (DebugLog.TRACE_INF) {
			dLog.prn("piCommit piid=" + piId);
		}
		
		try
		{   
			// The definition is validated only when the edit carries a changed definition. An edit
			// of data alone skips this step.
			if (pes.procDefStruct != null)
			{
				String errMsg = validateProcessDefinition(pes.procDefStruct,null);
				if(errMsg.length() > 0)
				{
					ServerOperationFailed sof = new ServerOperationFailed(18828,errMsg);
					dLog.prn(0,"UserAgentImpl.piCommit: "+sof);
					throw sof;
				}
			}
			
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			pis = pi.commit(pes,localClientContext);
			
			// Instance commit also queues VM events. Cancel and edit pass null for these.
			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(), pi.getVmsToPost(),pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			
			bPost = true;			
			return pis;
    	}
    	catch (Exception e)
    	{
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed 
    			(10007, e, Long.toString(piId));
    		dLog.prnEx(sof,"ProcessInstanceStruct");
    		throw sof;   
    	}
	}
	
	
	/**
	 * Unlike piCommit, this method skips validation. A ServerOperationFailed thrown by the commit
	 * is rethrown unchanged, while other exceptions are wrapped as 10007. Both paths still mark
	 * the transaction for rollback.
	 */
	public ProcessInstanceStruct piCommitForMulipleEdit(long piId,ProcessEditStruct pes, String notUsed) throws ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		
		if (DebugLog.TRACE_INF) {
			dLog.prn("piCommitForMulipleEdit piid=" + piId);
		}
		
		try
		{   
			
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			pis = pi.commitForMulipleEdit(pes,localClientContext);
			
			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(), pi.getVmsToPost(),pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			
			bPost = true;			
			return pis;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		setTxOutcome(0);
    		ServerOperationFailed sof = new ServerOperationFailed 
    			(10007, e, Long.toString(piId));
    		dLog.prnEx(sof,"ProcessInstanceStruct");
    		if (e instanceof ServerOperationFailed) throw (ServerOperationFailed)e;
    		throw sof;   	
    	}
	}
	
	/**
	 * cancelProcessDefEdit is passed to the instance and decides whether a pending definition edit
	 * is also discarded.
	 */
	public void piCancel(long piId, String notUsed,boolean cancelProcessDefEdit) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("piCancel piid=" + piId);
		}
		
		try
		{
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			pi.cancel(localClientContext,cancelProcessDefEdit);
			updateEventVector(pi.getNotificationsToPost(),pi.getEnactmentsToPost(),null,pi.getSQNotificationsToPost(),pi.getTimerInstanceToPost());
			bPost = true;
		}
		catch (Exception e)
		{  
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10006, e, Long.toString(piId));
	    	dLog.prnEx(sof,"piCancel");
	    	throw sof;   	
		}
	}
	
	public boolean piIsLockedForEdit(long piId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("piIsLockedForEdit piid=" + piId);
		}
		
		try
		{
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			return pi.isLockedForEdit(localClientContext);
		}
		catch (Exception e)
		{
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10032, e, Long.toString(piId));
	    	dLog.prnEx(sof,"piIsLockedForEdit");
	    	throw sof;      	
		}		
	}
	
	/**
	 * Error 10072 is shared with piEdit, so the log prefix is the only way to tell the two apart.
	 */
	public int piEditForEnactment(long piId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) {
			dLog.prn("piEditForEnactment piid=" + piId);
		}
		
		try
		{
			ProcessInstanceER pi = getProcInstFromCache(piId,localClientContext);
			return pi.editForEnactment(localClientContext);
		}
		catch (Exception e)
		{  
			setTxOutcome(0);
	    	ServerOperationFailed sof = new ServerOperationFailed 
	    		(10072, e, Long.toString(piId));
	    	dLog.prn(0,"piEditForEnactment: "+sof);
	    	throw sof;   	
		}
	}
	
}
