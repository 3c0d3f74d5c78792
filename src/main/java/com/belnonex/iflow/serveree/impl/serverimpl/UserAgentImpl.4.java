package com.belnonex.iflow.serveree.impl.serverimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.serverimpl.UdaFilterUtil;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;
import com.belnonex.iflow.serveree.impl.wfengine.FlowEngine;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import com.belnonex.iflow.serveree.intf.UserAgentSR;
import com.belnonex.iflow.utilities.MetaDataPublisher;
import com.belnonex.iflow.utilities.UDDIPublisher;
import java.util.Hashtable;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

/**
 * User Agent
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization
{
	/**
	 * User name of WFUser who owns this agent
	 */
	protected String userName;
	/**
	 * password for user
	 */
	protected String password;
	/**
	 * the Id of the client
	 */
	public long clientId;
	/**
	 * Context of the agent
	 */
	public String localClientContext;

	public boolean adminUser = false;

	protected static ServerEnvServices svcs;

	/**
	 * the debug log
	 */
	public DebugLog dLog;
	
	public String user = null;
	protected Vector returnNotifs = new Vector();
	protected Vector returnSQNotifs = new Vector();
	/**
	 * Do we need to post notifications in post check actions ?
	 */
	protected boolean bPost = false;
	
	/**
	 * DBIterator vector adjusted to take into the account the UDA filters
	 * @param udaDBObjects - comma separated list of dbobjects on which the UDA filters are needed
	 * @param udaDBSelects - CriteriaStruct containing select criteria of UDA filters
	 * @param orderSequences - external order sequencing
	 * @param filter TWFFilter containing the search criteria
	 * @throws ServerOperationFailed
	 */
	public ElementIteratorSR getDBIterator(FilterEnum filterId, String dbObjects, TWFFilter filter, 
			TWFElementTypeEnum twfElemType, boolean useGroupsWithBatching, String udaDBObjects, 
			Vector udaDBSelects, Hashtable orderSequences) throws ServerOperationFailed {
		try
		{
			if (DebugLog.TRACE_INF) dLog.prn("getDBIterator()");
			UdaFilterUtil udaFilterUtil = new UdaFilterUtil();
			CriteriaStruct[] dbSelect;
			ElementIteratorSR iter = null;
			int i;

			if (filter.select != null) {
				dbSelect = new CriteriaStruct[filter.select.length];
				for (i = 0; i < dbSelect.length; i++) {
					dbSelect[i] = new CriteriaStruct();
					// Field names are qualified with the table of the filter because the query may
					// join UDA tables that carry columns of the same name.
					dbSelect[i].field = (udaFilterUtil.getTableNamefromFilter(filterId)) +"."+ (IdlEnumToDBFieldName.getFieldName(twfElemType, filter.select[i].fieldId));
					dbSelect[i].sqlOperator = filter.select[i].operation;
					dbSelect[i].value = filter.select[i].value;
				}
			} else
				dbSelect = new CriteriaStruct[0];
			
			String[] dbProject;
			if (filter.project != null) {
				dbProject = new String[filter.project.length];
				for (i = 0; i < filter.project.length; i++) {
					// Archived element types take their column names from IdlEnumToDBFieldName;
					// all other types use the ListFieldsEnum name, aliased back to itself so
					// result columns keep the unqualified name.
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)){
						dbProject[i] = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (ListFieldsEnum.from_int(filter.project[i 
						       ]).toString())+" AS "+ (ListFieldsEnum.from_int(filter.project[i]).toString());
					} else {
						dbProject[i] = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (IdlEnumToDBFieldName.getFieldName(twfElemType, filter.project[i])) + " AS "+(IdlEnumToDBFieldName.getFieldName(twfElemType, filter.project[i]));
					}
				}
			} else
				dbProject = new String[0];
			
			OrderByStruct[] dbOrderBy;
			if (filter.orderBy != null) {
				dbOrderBy = new OrderByStruct[filter.orderBy.length];
				for (i = 0; i < filter.orderBy.length; i++) {
					dbOrderBy[i] = new OrderByStruct();
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
						dbOrderBy[i].field = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (ListFieldsEnum.from_int(filter.orderBy[i].fieldId).toString());
					} else {
						dbOrderBy[i].field = (udaFilterUtil.getTableNamefromFilter(filterId))+"."+ (IdlEnumToDBFieldName.getFieldName(twfElemType, filter.orderBy[i].fieldId));
					}
					// Each order column is registered under its sequence number so it can be
					// merged with order columns the caller already placed in orderSequences; a
					// later entry with the same sequence replaces the earlier one.
					orderSequences.put(new Integer(filter.orderBy[i].getSequence()),dbOrderBy[i]);
					dbOrderBy[i].ascending = filter.orderBy[i].ascending;
				}
			} else
				dbOrderBy = new OrderByStruct[0];
			
			// Iterator code to support UDA filters
			if ((udaDBObjects != null) && !udaDBObjects.equals("")){
				// UDA tables are appended to the comma separated object list so the UDA criteria
				// can refer to them in the same query.
				dbObjects = (dbObjects)+","+ (udaDBObjects);
			}
			int dbObjectCnt = 0;
			
			if (dbSelect != null)
				dbObjectCnt = dbObjectCnt + dbSelect.length;
			
			if(udaDBSelects != null)
				dbObjectCnt = dbObjectCnt + udaDBSelects.size();
			// The combined criteria array holds the filter criteria first, then the UDA criteria,
			// e.g. 2 filter criteria and 3 UDA criteria give 5 entries with the UDA ones at
			// indexes 2 to 4.
			CriteriaStruct[] dbTotalSelect = new CriteriaStruct[dbObjectCnt];
			dbObjectCnt = 0;

			if ( dbSelect != null) {
				for (int k = 0; k < dbSelect.length; k++, dbObjectCnt++) {
					dbTotalSelect[dbObjectCnt] = dbSelect[k];
				}
			}

			if (udaDBSelects != null) {
				for (int k = 0; k < udaDBSelects.size(); k++, dbObjectCnt++) {
					dbTotalSelect[dbObjectCnt] = (CriteriaStruct)udaDBSelects.elementAt(k);
				}
			}
			// The order list is rebuilt from orderSequences by keys 0..size-1, so the sequences
			// put there by the caller and by the loop above must form that exact run; a gap or a
			// duplicate key leaves a null entry or drops a column, e.g. sequences {0,2} give size
			// 2 and a null at index 1.
			dbOrderBy = new OrderByStruct[orderSequences.size()];
			for (int k=0;k<orderSequences.size();k++){
				dbOrderBy[k] = (OrderByStruct)(orderSequences.get(new Integer(k)));
			}
			iter = LookupService.getElementIterator(dbObjects, dbTotalSelect, dbProject, dbOrderBy, filter);
			iter.useGroups(useGroupsWithBatching);

			return iter;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10001, e);
			dLog.prnEx(sof, "getDBIterator");
			throw sof;
		}
	}
	
	/**
	 * Creates an iterator for a database search.
	 *
	 * @param dbObjects List of database objects needed to answer the query in a comma-separated list
	 * @param filter TWFFilter containing the search criteria
	 * @param twfElemType type of the result objects of the search
	 * @exception ServerOperationFailed
	 * @return a reference to the iterator just created
	 */
	private ElementIteratorSR getDBIterator(String dbObjects, TWFFilter filter, TWFElementTypeEnum twfElemType, boolean useGroupsWithBatching) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getDBIterator");

		try
		{
			CriteriaStruct[] dbSelect;
			ElementIteratorSR iter = null;
			int i;

			if (filter.select != null) {
				dbSelect = new CriteriaStruct[filter.select.length];
				for (i = 0; i < dbSelect.length; i++) {
					dbSelect[i] = new CriteriaStruct();
					dbSelect[i].field = IdlEnumToDBFieldName.getFieldName(twfElemType, filter.select[i].fieldId);
					dbSelect[i].sqlOperator = filter.select[i].operation;
					dbSelect[i].value = filter.select[i].value;
				}
			} else
				dbSelect = new CriteriaStruct[0];
			
			String[] dbProject;
			if (filter.project != null) {
				dbProject = new String[filter.project.length];
				for (i = 0; i < filter.project.length; i++) {
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
						dbProject[i] = ListFieldsEnum.from_int(filter.project[i]).toString();
					} else {
						dbProject[i] = IdlEnumToDBFieldName.getFieldName(twfElemType, filter.project[i]);
					}
				}
			} else
				dbProject = new String[0];
			
			OrderByStruct[] dbOrderBy;
			if (filter.orderBy != null) {
				dbOrderBy = new OrderByStruct[filter.orderBy.length];
				for (i = 0; i < filter.orderBy.length; i++) {
					dbOrderBy[i] = new OrderByStruct();
					if (!twfElemType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement) && !twfElemType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
						dbOrderBy[i].field = ListFieldsEnum.from_int(filter.orderBy[i].fieldId).toString();
					} else {
						dbOrderBy[i].field = IdlEnumToDBFieldName.getFieldName(twfElemType, filter.orderBy[i].fieldId);
					}
					dbOrderBy[i].ascending = filter.orderBy[i].ascending;
				}
			} else
				dbOrderBy = new OrderByStruct[0];

			iter = LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
			iter.useGroups(useGroupsWithBatching);

			return iter;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10001, e);
			dLog.prnEx(sof, "getDBIterator");
			throw sof;
		}
	}

	/**
	 * This returns the current client Id
	 * @exception ServerOperationFailed
	 * @return a unique identifier associated with the client
	 */
	public long getClientId() throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getClientId");

		// A client id of 0 means no client is bound to this agent, so it is reported as an error
		// rather than returned.
		if (clientId == 0) {
			ServerOperationFailed sof = new ServerOperationFailed(10109);
			throw sof;
		}

		return clientId;
	}

	/**
	 * This gets the identifiers of all the process instances created for this process definition.
	 * 
	 * @param procDefId the process definition ID
	 * @param notUsed not used
	 * @return process instance IDs for the given process definition
	 * @exception ServerOperationFailed if operation fails
	 */
	public long[] getProcInstsIdsForProcDef(long procDefId, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getProcInstsIdsForProcDef( " +procDefId+" )");
		
		DbServiceSR dbServiceSR = null;
		try {
			// check that context is still valid and let user carry on
			AssertContextExists(localClientContext);

			dbServiceSR = LookupService.getDbService();
			return dbServiceSR.getProcInstIdsForProcDef(procDefId);

		} catch (DbOperationFailed e) {
			ServerOperationFailed sof = new ServerOperationFailed(10448, " procDefId : " + procDefId);
			dLog.prn(0, "getProcInstsIdsForProcDef: " + sof);
			throw sof;
		} finally {
			// The connection is released on every path, including failures other than
			// DbOperationFailed.
			LookupService.releaseConnectionLogErrors(dbServiceSR);
			dbServiceSR = null;
		}
	}

	/**
	 * Mark a process as an 'error'
	 * @param procInstId process instance ID of the process to mark
	 * @param notUsed not used
	 * @return the process instance as a {@link ProcessInstanceStruct}
	 * @exception ServerOperationFailed
	 */
	public ProcessInstanceStruct markProcessAsError(long procInstId, String reason, String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("markProcessAsError( " +procInstId+" )");
		
		DbServiceSR dbServiceSR = null;
		try {
                	// check that context is still valid and let user carry on
        		AssertContextExists(localClientContext);
			//check user owns this process instance
			ProcessInstanceER pi =  getProcInstFromCache(procInstId, localClientContext);
			// Only the owner of the instance or an admin may mark it as error; the check runs
			// before any history is written.
			if (!isAdminUserOrProcessOwner (pi, userName)) {
				throw new ServerOperationFailed(10077, Long.toString(procInstId)+" Mot a owner or admin user");
			}
			
			// Extract the work item which caused this error
			long consumerId = -1;
			try
			{
				// The work item id is taken from the reason text between index 6 and the first
				// ")", e.g. "xxxxx(42)" yields 42; any reason that is null, shorter or not shaped
				// this way falls back to -1.
				consumerId = Long.parseLong(reason.substring(6, reason.indexOf(")")));
			}
			catch (Exception any) 
			{                   
				consumerId = -1;
			} 

			// produce the 'history'
			dbServiceSR = LookupService.getDbService();
			TWFEvent evt = new TWFEvent();
			evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbServiceSR);
			evt.eventType = "__Terminate";
			evt.eventCode = 0;
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = System.currentTimeMillis();
			evt.responsible = svcs.au.getClientLoginNameFromContext(localClientContext);
			// The history record is written before terminate so the terminate step receives an
			// event that already has its history id.
			evt.isHandled = 4;
			evt.producerType = (WFElement.METATYPE_PROCESS);
			evt.producerId = procInstId;
			evt.consumerType = WFElement.METATYPE_PROCESS;
			evt.consumerId = consumerId;
			evt.processInstanceId = procInstId;
			evt.updateDBObj();
			dbServiceSR.createHistory(evt.getDBObj());
		
			// get process type
			FlowEngine fe = svcs.fe;
			com.belnonex.iflow.serveree.impl.metamodel.ProcessType procType = fe.getProcessTypeObject(0L);
					
			// terminate process
			EventSet enactmet = (procType.terminate(evt, dbServiceSR, reason));
			updateEventVector(enactmet.getNotificationEvents(),
					enactmet.getEnactmentEvents(), 
					enactmet.getVmEvents(),
					enactmet.getSQNotificationEvents(), null);
			// Notifications gathered from terminate are only posted after the transaction
			// completes, so bPost is set once they are queued.
			bPost = true;
			return ObjectCache.getProcessInstance(procInstId, dbServiceSR);

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10077, e, Long.toString(procInstId));
			dLog.prn(0, "markProcessAsError: " + sof);
			throw sof;
		} finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
			dbServiceSR = null;
		}
	}

	/** returns the number of active process instances for specified process definition
	 * @param procDefId process definition ID 
	 */
	protected int getActiveProcessesCount(long procDefId, DbServiceSR dbService) throws DbOperationFailed
	{
		int piCount;
		piCount = dbService.getActiveProcessCount(procDefId); 
		return piCount;
	}

	/** gets all closed processe instance IDs for a given PD
	 * @param procDefId process definition ID
	 */
	protected long[] getClosedProcessIds(long procDefId, String owner, DbServiceSR dbService) throws DbOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("getClosedProcessIds pdid="+procDefId);
		long[] piIds = null;
	
		try {
			piIds = dbService.getClosedProcessInstanceIds(procDefId);
		} catch (DbOperationFailed db) {
			// The database error is rewrapped with the same code so the log entry here carries the
			// PD id.
			DbOperationFailed sof = new DbOperationFailed(db.getErrorCode(), db);
			dLog.prn(0, "getClosedProcessIds: " + sof);
			throw sof;
		}
		return piIds;
	}

	/**
	 * Delete a process definition
	 * @param procDefId definition ID of the process to delete
	 * @exception ServerOperationFailed
	 */
	public void deleteProcessDefinition(long procDefId , String notUsed) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("deleteProcessDefinition pdid="+procDefId);

		String wsdlUrl = null;
		MetaDataPublisher mdp = null;
		UDDIPublisher uddip = null;	
		try {
			String user = userName;
	
			ProcessDefinitionER procDef = getProcDefFromCache(procDefId, localClientContext);
			ProcessDefinitionStruct pds = procDef.getAllDetails();
			
			boolean isAdmin = adminUser;

			// A user not flagged as admin is still treated as admin when listed in the admin role,
			// compared without regard to case.
			if (!isAdmin) 
			{
				String [] adminUserlist = dirGetUserList(SystemEnvironment.vAdminRole);
				if (adminUserlist != null)
				{
					for (int i=0; i< adminUserlist.length; i++ ) 
					{
						if (adminUserlist[i].equalsIgnoreCase(user)) {
							isAdmin = true;
						}
					}
				}
			}
			
			if (isAdmin) 
			{
				if (SrvrUtils.isUDDIPublishingEnabled()){
					uddip = new UDDIPublisher(pds,userName,password);			
					wsdlUrl = uddip.getPdWsdlURL(SystemEnvironment.vServerEMailBaseURL, pds.label, pds.processDefinitionId, "" + pds.majorVersion + "." + pds.minorVersion);
	
					uddip.unPublishWSDL(wsdlUrl);
				}
				if (SrvrUtils.isWebDAVPublishingEnabled()){
					mdp = new MetaDataPublisher(this,userName,password);		
					mdp.unPublishMetaData(pds.label);
				}
				procDef.remove();
	        }
	        else 
	        {
				// a definition in state 1 can only be deleted by the administrator
				if ((pds.state == 1) && !isAdmin) 
				{
					throw new ServerOperationFailed(10213, user);
				}

				String owner = procDef.getAllDetails().owner;
				// A non admin may delete only definitions owned by them, compared without regard
				// to case.
				if (!user.equalsIgnoreCase(owner)) 
				{
					throw new ServerOperationFailed(10419, user);
				}
				if (SrvrUtils.isUDDIPublishingEnabled()){
					uddip = new UDDIPublisher(pds,userName,password);
					wsdlUrl = uddip.getPdWsdlURL(SystemEnvironment.vServerEMailBaseURL, pds.label, pds.processDefinitionId, "" + pds.majorVersion + "." + pds.minorVersion);
					// Un Publish Deleted Process Definition
					uddip.unPublishWSDL(wsdlUrl);
				}
				if (SrvrUtils.isWebDAVPublishingEnabled()){
					mdp = new MetaDataPublisher(this,userName,password);		
					mdp.unPublishMetaData(pds.label);
				}
				procDef.remove();
			}

			// Delete notifications are queued only after the definition was removed; they are
			// posted later when bPost is set.
			NotificationInfo ni = null;
			PDNotificationData nd = null;
			ni = new NotificationInfo();
			nd = new PDNotificationData();
			nd.eventType = NotificationTypeEnum.Delete.value();
			nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
			nd.procDefId = procDefId;
			nd.procDefLabel = pds.label;
			nd.procDefOwner = pds.owner;
			ni.data = nd;
			returnNotifs.add(ni);

			SQNotificationData sqnd = new SQNotificationData();
			sqnd.eventType = NotificationTypeEnum.Delete.value();
			sqnd.eventClass = NotificationClassEnum.SequenceId.value();
			sqnd.procDefId = procDefId;
			sqnd.sequenceId = pds.sequenceId;
			sqnd.objectType = NotificationClassEnum.ProcessDefinition.value();
			returnSQNotifs.add(sqnd);
			bPost = true;
			ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcDefAccess, procDefId);

		} catch (Exception e) {
			// Any failure marks the transaction for rollback, so the removal and queued
			// notifications are discarded together.
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10406, e, Long.toString(procDefId));
			dLog.prn( 0, "deleteProcessDefinition: " + sof );
			throw sof;
		}
	}

	/**
	 * Logs off the client with the given id; if that client is the caller,
	 * this agent itself is logged out.
	 * @exception ServerOperationFailed
	 */
	public void forceLogout(long _clientId, String notUsed) throws ServerOperationFailed {
		
		boolean adminAsserted = false;
		try {
			AssertAdminUser("ADMIN:forceLogout");
			adminAsserted = true;
			long thisClientId = svcs.au.getClientIdFromContext(localClientContext);
			// When the target is the caller itself, this agent logs out directly instead of
			// looking itself up.
			if (thisClientId == _clientId) {
				logout();
			} else {
				UserAgentSR ua = null;
				try {
					Object obj = svcs.au.getClient(_clientId);
				
					if (obj instanceof UserAgentSR) {
						ua = (UserAgentSR)obj;
						ua.logout();
					}
				} catch (Exception d) {
					if (DebugLog.TRACE_INF) dLog.prn("User "+_clientId+" is not valid. Bean already removed");
				}
			}
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10408, e);
			dLog.prnEx(sof, "getAllUserAgents");
			throw sof;
		} finally {
			// Locks and the client entry are removed only after the admin check passed, even when
			// logout itself failed, so non admins can never clear another client.
			if (adminAsserted) {
				try {
					deleteUserElementLocks(_clientId);
					svcs.au.deleteClient(_clientId);
				}catch(Exception exp){
					// cleanup failures are ignored
				};
			}
		}

	}

}
