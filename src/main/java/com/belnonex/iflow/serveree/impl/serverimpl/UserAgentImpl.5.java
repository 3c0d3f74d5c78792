package com.belnonex.iflow.serveree.impl.serverimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct;
import com.belnonex.iflow.common.server.archiving.ProcessDefinition;
import com.belnonex.iflow.common.server.archiving.ProcessInstance;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.UserAgentInfo;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import com.belnonex.iflow.serveree.intf.UserAgentSR;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

/**
 * Admin and process-housekeeping operations of a user agent session bean. State-changing methods
 * call setTxOutcome(0) on failure and set bPost on success; the returnNotifs and returnSQNotifs
 * vectors collect the notifications to be posted for the current transaction.
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization
{
	/**
	 * User Name
	 */
	protected String userName;
	
	/**
	 * Password.
	 */
	protected String password;
	
	/**
	 * Client Id
	 */
	public long clientId;
	
	/**
	 * This field keeps the client context related to this user agent if applicable
	 */
	public String localClientContext;
	
	/**
	 * Service locator/static and non-static utility collection
	 */
	protected static ServerEnvServices svcs;
	
	/**
	 * Debugging log object.
	 */
	public DebugLog dLog;
	
	/**
	 * This field keeps the list of return notifications for the transaction.
	 */
	protected Vector returnNotifs = new Vector();

	/**
	 * This field keeps the list of return SQ notifications for the transaction.
	 */
	protected Vector returnSQNotifs = new Vector();
	
	/**
	 * Set to true if a POST is to be called for notifications.
	 */
	protected boolean bPost = false;
	
	/**
	 * Lists every registered user agent. Each key of the agent table is read as
	 * "userName,clientId". Throws 19012 when the table is empty.
	 */
	public UserAgentInfo[] getAllUserAgents(String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:getAllUserAgents");

			int i = 0;
			UserAgentSR uAgent = null;
			Hashtable agents = svcs.au.getAllUserAgents();
			Enumeration sElements = agents.keys();
			UserAgentInfo[] uaInfo = new UserAgentInfo[agents.size()];

			while (sElements.hasMoreElements())
			{
				Object obj = sElements.nextElement();

				// obj.equals(null) is false for any object whose equals follows the usual
				// contract, so this test normally lets every key through.
				if (!obj.equals(null))
				{
					String str = obj.toString();
					UserAgentInfo ua = new UserAgentInfo();

					StringTokenizer st = new StringTokenizer(str, ",");

					// A key with a user name but no comma makes the second nextToken throw. That
					// exception is then reported as 19012 by the catch below.
					if (st.hasMoreTokens())
					{
						ua.userName = st.nextToken();
						ua.clientId = Long.parseLong(st.nextToken());
					}

					// If a key is skipped, its array slot stays null, so the result can hold null
					// entries at the end.
					uaInfo[i] = ua;
					i++;
				}
			}
			
			// This check runs after the loop and throws from inside the try, so the catch wraps
			// this exception a second time as 19012 with it as the cause.
			if(agents.size()==0)
			{
				throw new ServerOperationFailed(19012,"No user agents found.");
			}

			return uaInfo;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(19012, e);
			dLog.prnEx(sof, "getAllUserAgents");
			throw sof;
		}
	}

	/**
	 * Logs out and removes every user agent except the one of the calling admin.
	 */
	public void deleteAllUserAgents(String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:deleteAllUserAgents");

			Hashtable agents = svcs.au.getAllUserAgents();

			Enumeration clientIds = agents.keys();
			
			// The caller's own client id. The loop skips it so the admin running this is not
			// logged out.
			long adminId = svcs.au.getClientIdFromContext(localClientContext);

			while (clientIds.hasMoreElements())
			{
				Object cContext = clientIds.nextElement();
				if (cContext.equals(null))
				{
					continue;
				}
				else
				{
					long cid = -1;
					UserAgentInfo ua = new UserAgentInfo();
	
					String str = cContext.toString();
					// The key is passed to getClientIdFromContext to get the client id. The same
					// string is then used as the key to fetch the agent object from the table.
					cid = svcs.au.getClientIdFromContext(str);
					ua.clientId = cid;
					
					if(cid != adminId)
					{
						try
						{	
							Object uasrObj = agents.get(str);
						
							if (DebugLog.TRACE_INF)
								dLog.prn("User " + cid + " being logged out");
						
							if(!(uasrObj instanceof UserAgentSR))
							{
								// Entries that are not UserAgentSR beans are left alone. No logout
								// is done for them and they are not deleted from the client table.
								continue;
							}

							UserAgentSR tmpUser = (UserAgentSR)uasrObj;
							
							// Logout user and remove bean from server.
							tmpUser.logout();
							tmpUser.remove();
						}
						catch (Exception e)
						{
							// When logout or remove fails, the bean is treated as already gone,
							// and only the client registration is deleted.
							if (DebugLog.TRACE_INF)
								dLog.prn("User " + cid + " is not valid. Bean already removed");
							
							svcs.au.deleteClient(cid);
						}
			
						if (DebugLog.TRACE_INF)
							dLog.prn("User " + cid + " logged out");
					}
				}
			}

		}
		catch (Exception e)
		{
			// The failure is reported with code 10408 and logged under the name
			// "unlockProcessDefinition".
			ServerOperationFailed sof = new ServerOperationFailed(10408, e);
			dLog.prnEx(sof, "unlockProcessDefinition");
			throw sof;
		}
	}	
	
	/**
	 * Remove ProcessDefinition Lock.
	 * 
	 * @param long procDefId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void unlockProcessDefinition(long procDefId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:unlockProcessDefinition pdid=" + procDefId);

			// Both the lookup and the unlock are inside the try, so any failure in either marks
			// the transaction with setTxOutcome(0) and surfaces as 10443.
			ProcessDefinitionER procDef = getProcDefFromCache(procDefId, localClientContext);

			procDef.unlockForEnactment();
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10443, e, Long.toString(procDefId));
			dLog.prnEx(sof, "unlockProcessDefinition");
			throw sof;
		}
	}

	/**
	 * Remove ProcessInstance Lock.
	 * 
	 * @param long procInstId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void unlockProcessInstance(long procInstId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:unlockProcessInstance piid=" + procInstId);

			ProcessInstanceER procInst = null;
			procInst = getProcInstFromCache(procInstId, localClientContext);
			procInst.unlockForEnactment();
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10444, e, Long.toString(procInstId));
			dLog.prnEx(sof, "unlockProcessInstance");
			throw sof;
		}
	}
	
	/**
	 * Delete a process instance.<br>
	 * Only an admin user or the process instance owner is allowed to delete a process instance.<br>
	 * 
	 * @param long procInstId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void deleteProcessInstance(long procInstId, String notUsed) throws ServerOperationFailed
	{
		// The instance is looked up outside a try block, so a lookup failure here goes out
		// unwrapped and the transaction outcome is not set.
		ProcessInstanceER procInst = getProcInstFromCache(procInstId, localClientContext);

		// The caller must be an admin or the instance owner. Only after that check does the work
		// go to the unchecked delete.
		if (!isAdminUserOrProcessOwner(procInst, userName))
		{
			throw new ServerOperationFailed(10216, Long.toString(procInstId));
		}

		// localClientContext is passed in the notUsed slot. The callee reads localClientContext
		// from the field anyway.
		deleteProcessInstanceNoSecurityCheck(procInstId, localClientContext);
	}

	/**
	 * Deletes a process instance without checking the caller's rights and
	 * removes it from the cache.
	 * 
	 * @param long procInstId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	private void deleteProcessInstanceNoSecurityCheck(long procInstId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			ProcessInstanceER procInst = getProcInstFromCache(procInstId, localClientContext);
			ProcessDefinitionER pdER = procInst.getProcessDefinition();

			// The details are read before anything is deleted, because the notifications built
			// below need the label, state, initiator, priority and sequence id of an instance that
			// will no longer exist.
			ProcessInstanceStruct procInstStruct = procInst.getAllDetails(notUsed);

			// Deleting the work items creates events on the instance, and updateEventVector then
			// collects them before the instance is removed.
			procInst.deleteProcessWorkItems();

			updateEventVector(procInst.getNotificationsToPost(), procInst.getEnactmentsToPost(), procInst.getVmsToPost(), procInst.getSQNotificationsToPost(), procInst.getTimerInstanceToPost());

			// Create notification on Delete ProcInst.
			NotificationInfo ni = new NotificationInfo();
			PINotificationData nd = new PINotificationData();
			nd.eventType = NotificationTypeEnum.Delete.value();
			nd.eventClass = NotificationClassEnum.ProcessInstance.value();
			nd.procInstId = procInstId;
			nd.procInstLabel = procInstStruct.label;
			nd.procInstOwner = "";
			nd.procInstState = procInstStruct.state;
			nd.procInstInitiator = procInstStruct.initiator;
			nd.priority = procInstStruct.priority;

			ni.data = nd;

			// actually deleting
			procInst.remove();
			ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcInstAccess, procInstId);

			// A definition whose state value is 2 is removed together with its instance.
			if(pdER.getAllDetails().state == 2)
				pdER.remove();

			// Notifications are only queued here. They are posted later, because bPost is set, and
			// only if no exception happens before that point.
			returnNotifs.add(ni);

			// Sequence id notification on Delete ProcInst.
			SQNotificationData sqnd = new SQNotificationData();
			sqnd.eventType = NotificationTypeEnum.Delete.value();
			sqnd.eventClass = NotificationClassEnum.SequenceId.value();
			sqnd.procInstId = procInstStruct.processInstanceId;
			sqnd.sequenceId = procInstStruct.sequenceId;
			sqnd.objectType = NotificationClassEnum.ProcessInstance.value();

			returnSQNotifs.add(sqnd);

			
			bPost = true;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10407, e, Long.toString(procInstId));
			dLog.prnEx(sof, "deleteProcessInstance");
			throw sof;
		}
	}
	
	
	/**
	 * Archive a ProcessDefinition. Defining Archiving in this context means
	 * creating an XML representation of the ProcessDefinition and, if deleteFromDb
	 * is set, removing it from the iFlow database.<br>
	 * If the ProcessDefinition is locked or there are active process instances
	 * a ServerOperationFailed is thrown.<br>
	 * 
	 * @param long processDefinitionId, boolean deleteFromDb, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String archiveProcDef(long processDefinitionId, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
	    DbServiceSR dbService = null;
		try
		{
			AssertAdminUser("ADMIN:archiveProcDef pdid="+processDefinitionId+" deleteFromDb="+deleteFromDb);
			
			ArchivedProcessDefinitionStruct apds = null;

			/*
			 * First get the process definition as a structure.
			 */
			ProcessDefinitionER procDef = getProcDefFromCache(processDefinitionId, localClientContext);
			ProcessDefinitionStruct pds = procDef.getAllDetails(localClientContext);

			// A definition in state 1 cannot be archived and fails with 19215.
			if(pds.state == 1)
			{
				throw new ServerOperationFailed(19215, 
												Long.toString(processDefinitionId));
			}
			
			//Check for the the number of running process instances
			dbService = LookupService.getDbService();
			// The definition is archived only when no instance of it is active. Otherwise code
			// 10420 carries the id and the active count as parameters 0 and 1.
			int activeProcCount = getActiveProcessesCount(processDefinitionId,dbService);

			if (activeProcCount > 0)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10420);
				sof.setParam(0, Long.toString(processDefinitionId));
				sof.setParam(1, Integer.toString(activeProcCount));
				throw sof;
			}			
			
			//There are no running process instances. Archive the process definition
			apds = new ArchivedProcessDefinitionStruct();
			apds.id = pds.processDefinitionId;
			apds.label = pds.label;
			apds.xmlString = ProcessDefinition.convertToXML(pds);
			dbService.createArchivedProcessDefinition(apds);
			
			if (deleteFromDb)
			{
			    // The archive record is written before the delete, so the definition is deleted
			    // only after its XML copy exists. Both steps share the transaction that
			    // setTxOutcome(0) marks on failure.
			    deleteProcessDefinition(processDefinitionId, localClientContext);
			}
			
			bPost = true;
			return apds.xmlString;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10530, e, Long.toString(processDefinitionId));

			// The caught exception is wrapped as 10530, so a 19215 or 10420 failure from above
			// reaches the caller only as its cause.
			dLog.prn(0, "archiveProcDef: " + sof);
			throw sof;
		}
		finally
		{
			// This runs on every path. It also runs when dbService is still null because the
			// failure came before the lookup.
			LookupService.releaseConnectionLogErrors(dbService);
			dbService = null;
		}
	}

	/**
	 * Archive multiple ProcessDefinitions.<br>
	 * If archiving any of the definitions fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long[] procDefIdArray, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveMultipleProcDefs(long[] procDefIdArray, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveMultipleProcDefs");
			
			// Each id is archived in turn, and the first failure stops the loop. Definitions
			// already archived stay archived unless the marked transaction rolls them back.
			for(int i=0;i<procDefIdArray.length;i++)
			{
				archiveProcDef(procDefIdArray[i], deleteFromDb, localClientContext);
			}
			
			// The same array that was passed in is returned unchanged.
			return procDefIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19200, e);

			dLog.prn(0, "archiveMultipleProcDefs: " + sof);
			throw sof;
		}
	}
	
	/**
	 * Archive a ProcessInstance. Defining Archiving in this context means
	 * creating an XML representation of the ProcessInstance and, if deleteFromDb
	 * is set, removing it from the iFlow database.<br>
	 * 
	 * @param long processInstanceId, boolean deleteFromDb, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String archiveProcInst(long processInstanceId, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveProcInst piid="+processInstanceId);
			
			// Passing false archives the instance whether or not it is closed.
			// archiveClosedProcInst passes true.
			String xmlString = archiveProcInst(processInstanceId, deleteFromDb, false, localClientContext);
			
			return xmlString;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19200, e);

			dLog.prnEx(sof, "archiveProcInst");
			throw sof;
		}
	}

	/**
	 * Archive a closed ProcessInstance. Defining Archiving in this context means
	 * creating an XML representation of the ProcessInstance and, if deleteFromDb
	 * is set, removing it from the iFlow database.<br>
	 * 
	 * @param long processInstanceId, boolean deleteFromDb, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String archiveClosedProcInst(long processInstanceId, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveClosedProcInst piid="+processInstanceId);
			
			return(archiveProcInst(processInstanceId, deleteFromDb, true, localClientContext));
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19201, e);

			dLog.prnEx(sof, "archiveProcInst");
			throw sof;
		}
	}
	
	/**
	 * Archive multiple ProcessInstances.<br>
	 * If archiving any of the instances fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long[] procInstIdArray, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveMultipleProcInsts(long[] procInstIdArray, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveMultipleProcInsts");
			
			for(int i=0;i<procInstIdArray.length;i++)
			{
				archiveProcInst(procInstIdArray[i], deleteFromDb, false, localClientContext);
			}
			
			return procInstIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19201, e);

			dLog.prnEx(sof, "archiveMultipleProcInsts");
			throw sof;
		}
	}
	
	/**
	 * Archive multiple closed ProcessInstances.<br>
	 * If archiving any of the instances fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long[] procInstIdArray, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveMultipleClosedProcInsts(long[] procInstIdArray, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveMultipleClosedProcInsts");
			
			for(int i=0;i<procInstIdArray.length;i++)
			{
				archiveProcInst(procInstIdArray[i], deleteFromDb, true, localClientContext);
			}
			
			return procInstIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(19201, e);

			dLog.prnEx(sof, "archiveMultipleClosedProcInsts");
			throw sof;
		}
	}
	
	/**
	 * Archive the ProcessInstances closed within a date range.<br>
	 * If archiving any of the instances fails the archiving fails
	 * for the whole list.<br>
	 * 
	 * @param long startDate, long endDate, boolean deleteFromDb, String notUsed
	 * @return long[]
	 * @throws ServerOperationFailed
	 */
	public long[] archiveClosedProcInstsByDateRange(long startDate, long endDate, boolean deleteFromDb, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:archiveClosedProcInstsByDateRange startDate="+new Date(startDate).toString()+" endDate="+new Date(endDate).toString()+" deleteFromDb="+deleteFromDb);
			
			Vector procInstIdVect = new Vector();
			// Closed instances are read in pages of up to 1000. Paging stops when a page comes
			// back empty.
			final long MAX_COUNT = 1000L;
			
			/*
			 * retrieve the closed processes
			 */
			ElementIteratorSR iter = openList(FilterEnum.AllClosedProcessesForDateRange, new Date(startDate), new Date(endDate));

			for (IteratorElement[] elems = iter.getNextN(MAX_COUNT); elems.length > 0; elems = iter.getNextN(MAX_COUNT))
			{
				for (int i = 0; i < elems.length; i++)
				{
					// The first value of each element is taken as the process instance id.
					Long procInstId = new Long(elems[i].values[0].value);
					procInstIdVect.addElement(procInstId);
					// This calls the public three-argument overload, so AssertAdminUser runs again
					// for every instance. Instances are archived while the list is still being
					// paged through.
					archiveProcInst(procInstId.longValue(), deleteFromDb, localClientContext);
				}
			}
			
			// The result lists every id that was reached. Since any failure throws, a returned
			// array means every id in it was archived.
			long[] procInstIdArray = new long[procInstIdVect.size()];	
			for (int j=0; j<procInstIdArray.length; j++)
				procInstIdArray[j] = ((Long) procInstIdVect.elementAt(j)).longValue();
			
			return procInstIdArray;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10445, e);

			dLog.prnEx(sof, "archiveClosedProcInstsByDateRange");
			throw sof;
		}
	}
	
	/**
	 * Get an archived ProcessDefinition as XML from the iFlow database.<br>
	 * 
	 * @param long processDefinitionId, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String getArchivedProcDef(long processDefinitionId, String notUsed) throws ServerOperationFailed
	{
	    DbServiceSR dbService = null;
		try
		{
			AssertAdminUser("ADMIN:getArchivedProcDef pdid="+processDefinitionId);
			
			ArchivedProcessDefinitionStruct apds = null;
	
			dbService = LookupService.getDbService();
			apds = dbService.getArchivedProcessDefinition(processDefinitionId);
			
			// A missing archive record may show up as a null struct. The resulting exception is
			// then reported as 10533.
			return apds.xmlString;

		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10533, e, Long.toString(processDefinitionId));
			dLog.prnEx(sof, "archiveClosedProcInstsByDateRange");
			throw sof;
		}
		finally
		{
			LookupService.releaseConnectionLogErrors(dbService);
			dbService = null;
		}
	}

	/**
	 * Get an archived ProcessInstance as XML from the iFlow database.<br>
	 * 
	 * @param long processInstanceId, String notUsed
	 * @return String
	 * @throws ServerOperationFailed
	 */
	public String getArchivedProcInst(long processInstanceId, String notUsed) throws ServerOperationFailed
	{
	    DbServiceSR dbService = null;
		try
		{
			// The audit text says "getArchivedProcDef" even though this method reads an instance.
			AssertAdminUser("ADMIN:getArchivedProcDef piid="+processInstanceId);
			
			ArchivedProcessInstanceStruct apis = null;
		      
			dbService = LookupService.getDbService();
			apis = dbService.getArchivedProcessInstance(processInstanceId);

			return apis.xmlString;
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10534, e, Long.toString(processInstanceId));

			dLog.prnEx(sof, "getArchivedProcInst");
			throw sof;
		}
		finally
		{
			LookupService.releaseConnectionLogErrors(dbService);
			dbService = null;
		}
	}
	
	/**
	 * Create a ProcessDefinition from an XML String. The created
	 * definition will get a new id!<br>
	 * 
	 * @param String XMLString, String notUsed
	 * @return long processDefinitionId
	 * @throws ServerOperationFailed
	 */
	public long createProcDefFromXML(String XMLString, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:createProcDefFromXML");
			
			ProcessDefinitionStruct pds = null;
	
			pds = ProcessDefinition.convertFromXML(XMLString);
			// The ids are changed before the definition is created, so the imported definition
			// gets a new id and does not collide with the one it was exported from.
			pds = changeIds(pds);
			
			return createProcessDefinition(pds, localClientContext);
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10535, e);

			dLog.prnEx(sof, "createProcDefFromXML");
			throw sof;
		}
	}
	
	/**
	 * Convert an XML String into a ProcessInstanceStruct.<br>
	 * 
	 * @param String XMLString, String notUsed
	 * @return ProcessInstanceStruct
	 * @throws ServerOperationFailed
	 */
	public ProcessInstanceStruct createProcInstFromXML(String XMLString, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:createProcInstFromXML");
			
			// The XML is only parsed into a struct. Nothing is written to the database, even
			// though failures still mark the transaction.
			ArchivedProcInstStruct apis = ProcessInstance.convertFromXML(XMLString);
			ProcessInstanceStruct pis = null;
			pis = apis.getProcessInstanceStruct();
			
			return pis;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10535, e);

			dLog.prnEx(sof, "createProcInstFromXML");
			throw sof;
		}
	}	
	
	/**
	 * This method sets the state of a ProcessDefinition to Published.
	 * 
	 * @param long procDefId, String notUsed
	 * @throws ServerOperationFailed
	 */
	public void publishProcessDefinition(long procDefId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			AssertAdminUser("ADMIN:publishProcessDefinition pdid="+procDefId);
			
			int pdState = ProcessDefinitionStatesEnum.Published.value();
			
			// The notification vectors are passed in so that SrvrUtils can queue the state-change
			// notifications for this transaction.
			SrvrUtils.setProcDefState(procDefId, pdState, localClientContext, returnNotifs, returnSQNotifs, userName, password, this);	
			
			bPost = true;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10417, e);
			
			dLog.prnEx(sof, "publishProcessDefinition");
			throw sof;
		}
	}

	/**
	 * This method sets the state of a ProcessDefinition to Obsoleted.
	 * 
	 * @param long processDefinitionId, String notUsed
	 * @return void
	 * @throws ServerOperationFailed
	 */
	public void obsoleteProcessDefinition(long processDefinitionId, String notUsed) throws ServerOperationFailed
	{
		try
		{
			// The audit text says "publishProcessDefinition" even though this method obsoletes.
			AssertAdminUser("ADMIN:publishProcessDefinition pdid="+processDefinitionId);
			
			int pdState = ProcessDefinitionStatesEnum.Obsoleted.value();
			
			SrvrUtils.setProcDefState(processDefinitionId, pdState, localClientContext, returnNotifs, returnSQNotifs,  userName, password, this);
			
			bPost = true;
		}
		catch (Exception e)
		{
			setTxOutcome(0);
			ServerOperationFailed sof = new ServerOperationFailed(10417, e);
			dLog.prnEx(sof, "obsoleteProcessDefinition");
			throw sof;
		}
	}
	

}
