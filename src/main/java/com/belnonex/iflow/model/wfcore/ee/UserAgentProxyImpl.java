/*
 * Client-side wrapper around a remote UserAgentSR stub. It forwards workflow, archive, document,
 * directory, KPI, statistics and saved-search requests to the server and retries them when the
 * connection or the database fails. The stub is installed through setWrappedObject and dropped by
 * remove, which logout calls, while the owning WFSession supplies reconnection and the service
 * proxy. Nearly every public method runs the same loop: call the stub, and on any exception pass
 * it with the attempt number to handleConnectException, which either throws or returns so the loop
 * tries again. A few helpers at the end work on caller-supplied edit structures and timer lists
 * instead of the stub, or convert NameValueSet data to and from bytes.
 */
package com.belnonex.iflow.model.wfcore.ee;

import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.wfapp.WFAppManifest;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.SearchStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.wfcore.ElementIteratorProxy;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.model.wfcore.UserAgentProxy;
import com.belnonex.iflow.model.wfcore.UserAgentServiceProxy;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;
import com.belnonex.iflow.server.dataobjects.UserAgentInfo;
import com.belnonex.iflow.server.dataobjects.WorkItemDetailStruct;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Every method that calls the stub is synchronized on this instance, so requests from different
 * threads go out one at a time. The one- and two-second pauses taken inside handleConnectException
 * are spent while the caller still holds that lock, so other threads using the same proxy wait
 * through them as well.
 */
public class UserAgentProxyImpl implements UserAgentProxy
{
	/**
	 * Remote stub that the forwarding methods read again on each attempt. It is null until
	 * setWrappedObject is called and is set back to null by remove. While it is null, a call
	 * throws NullPointerException; handleConnectException matches none of its special cases for
	 * that and wraps it in a ServerOperationFailed instead of retrying.
	 */
	private UserAgentSR _userAgent = null;
	private static String webLogicNaming = "weblogic.jndi.WLInitialContextFactory";
	// keeps the parent WFSession
	private WFSession _wfSession = null;
	/**
	 * counter for Server reconnect
	 */
	private static int ServerReconnectCounter = ModelConnector.SERVER_RECONNECT_CNTR;
	// client id remembered by getClientId()
	private long localClientId = -1;
	
	/**
	 * Only records the parent session and creates no stub, so setWrappedObject must run before any
	 * forwarding method is used.
	 */
	public UserAgentProxyImpl(WFSession wfs)
	{
		_wfSession = wfs;

	}

	public synchronized Object getWrappedObject()
	{
		// Returns the raw stub, which is null before setWrappedObject and after remove.
		return _userAgent;
	}

	public synchronized void setWrappedObject(Object ua)
	{
		// The cast runs before the assignment, so an object that is not a UserAgentSR throws
		// ClassCastException and the previous stub stays in place.
		_userAgent = (UserAgentSR) ua;
	}
	
	public WFSession getWFSession()
	{
		return _wfSession;
	}

	/**
	 * Unlike most methods here, this one has no retry loop, so a failure of getServerOption or of
	 * the remote logout reaches the caller directly and remove is then skipped.
	 */
	public synchronized void logout() throws RemoteException, ServerOperationFailed
	{
		// The ServerInGlobalTxn option is read before logging out, while the session on the server
		// is still open, because remove needs it afterwards to decide whether to remove the bean
		// explicitly.
		String gbt = _userAgent.getServerOption("ServerInGlobalTxn");
		_userAgent.logout();
		remove(gbt);
	}

	/**
	 * Shows the retry loop used throughout. The counter counts failed attempts from 0.
	 * handleConnectException either throws, which ends the method, or returns after a reconnect or
	 * a pause, and the loop then calls the stub again. The -1 starting value is never returned,
	 * because the loop is left only by break after a successful call or by an exception.
	 */
	public synchronized long createProcessDefinition(ProcessDefinitionStruct procDefStruct, String clientContext) throws RemoteException,ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.createProcessDefinition(procDefStruct, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			// Incremented only after handleConnectException has returned normally, so the counter
			// handed to it always equals the number of attempts that failed before the current
			// one.
			++counter;
		}
		return id;
	}

	/**
	 * The proxy is built inside the try block. An exception from
	 * ProcessInstanceProxy.getProcInstProxy is therefore handled like a remote failure, and if
	 * handleConnectException returns, the remote getProcessInstance call is repeated as well.
	 */
	public synchronized ProcessInstanceProxy getProcessInstance(long processInstanceId, String clientContext) throws RemoteException,ServerOperationFailed
	{
		ProcessInstanceProxy piproxy = null;
		int counter = 0;
		while (true)
		{
			try
			{
				long piId = _userAgent.getProcessInstance(processInstanceId, clientContext);
				// The id returned by the server is wrapped together with this proxy and the same
				// clientContext, so later calls on the ProcessInstanceProxy go back through this
				// object.
				piproxy = ProcessInstanceProxy.getProcInstProxy(piId, this, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return piproxy;
	}

	/**
	 * Looks a work item up by activity instance and responsible user and returns the stub's
	 * WorkItemDetailStruct unchanged.
	 */
	public synchronized WorkItemDetailStruct getWorkItem(long activityInstanceId, String responsible, String clientContext) throws RemoteException,ServerOperationFailed
	{
		WorkItemDetailStruct wids = null;
		int counter = 0;
		while (true)
		{
			try
			{
				wids = _userAgent.getWorkItem(activityInstanceId, responsible, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return wids;
	}
	/**
	 * Same lookup as getWorkItem but keyed by work item id alone; the stub's result is returned
	 * unchanged after the usual retries.
	 */
	public synchronized WorkItemDetailStruct getWorkItemWIId(long workItemId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		WorkItemDetailStruct wids = null;
		int counter = 0;
		while (true)
		{
			try
			{
				wids = _userAgent.getWorkItemWIId(workItemId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return wids;
	}
	
	/**
	 * All filter and sort arrays are passed through untouched. Only the returned list id is
	 * wrapped, inside the try, so a failing ElementIteratorProxy constructor also leads to another
	 * open call on the server if handleConnectException lets the loop continue.
	 */
	public synchronized ElementIteratorProxy openListCompositeFilter(FilterEnum filterId, SelectElement[] listFieldFilters,
			UdaSelectElement[] udaFilters, OrderByElement[] listFieldSortOrder, UdaOrderByElement[] udaSortOrder, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ElementIteratorProxy eip = null;
		long eid = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				eid = _userAgent.openListCompositeFilter(filterId, listFieldFilters, udaFilters, listFieldSortOrder, udaSortOrder, clientContext);
				// The iterator keeps a reference to this proxy, so its later paging calls such as
				// eiGetNextN run through the retry logic here.
				eip = new ElementIteratorProxy(eid, this);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return eip;
	}

	/**
	 * A void forwarding call leaves the loop by break as soon as the stub returns. A
	 * ServerOperationFailed that mentions a deadlock is retried up to the deadlock limit, and any
	 * other one is rethrown as is.
	 */
	public synchronized void closeList(long observerId, String clientContext) throws RemoteException, ServerOperationFailed
	{

		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.closeList(observerId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Same pattern as closeList, keyed by an observer id and sending the clientContext along.
	 */
	public synchronized void closeProcessInstance(long observerId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.closeProcessInstance(observerId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the server's message string unchanged; the null initializer is never handed back
	 * because the loop exits only after success or by an exception.
	 */
	public synchronized String validateProcessDefinition(ProcessDefinitionStruct procDefStruct, String clientContext) throws RemoteException, ServerOperationFailed
	{
		String msg = null;
		int counter = 0;
		while (true)
		{
			try
			{
				msg = _userAgent.validateProcessDefinition(procDefStruct, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return msg;
	}

	/**
	 * Returns from inside the try, so neither a result variable nor a break is needed. No
	 * statement is needed after the loop either, because while(true) can only end by that return
	 * or by an exception.
	 */
	public synchronized boolean checkAccessPermission(ProcessDefinitionStruct procDefStruct, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				return _userAgent.checkAccessPermission(procDefStruct, clientContext);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Sends only the instance id, with no clientContext, and returns the long the server reports.
	 */
	public synchronized long getProcessInstanceObserverId(long procInstId) throws RemoteException, ServerOperationFailed
	{

		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.getProcessInstanceObserverId(procInstId);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * Retried like the other void calls; the counter is passed on so that repeated connection
	 * failures eventually stop the loop.
	 */
	public synchronized void deleteProcessDefinition(long procDefId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.deleteProcessDefinition(procDefId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Retrying counterpart of the direct getServerOption call made in logout; it returns the
	 * option string as the server reports it, with no parsing.
	 */
	public synchronized String getServerOption(String parmName) throws RemoteException, ServerOperationFailed
	{
		String option = null;
		int counter = 0;
		while (true)
		{
			try
			{
				option = _userAgent.getServerOption(parmName);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return option;
	}

	/**
	 * The id is stored in localClientId before leaving the loop, so getLocalClientId can return it
	 * later without another remote call.
	 */
	public synchronized long getClientId() throws RemoteException, ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.getClientId();
				// Assigned only after a successful remote call, so a failed attempt never
				// overwrites an id fetched earlier.
				localClientId = id;
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * Starts from an empty array instead of null, but like the other wrappers it returns only
	 * after a successful call, so the caller receives exactly the server's array.
	 */
	public synchronized long[] getProcInstsIdsForProcDef(long procDefId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long[] ids = new long[0];
		int counter = 0;
		while (true)
		{
			try
			{
				ids = _userAgent.getProcInstsIdsForProcDef(procDefId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return ids;
	}

	/**
	 * Forwards the reason text as given and returns the ProcessInstanceStruct the server sends
	 * back for that instance.
	 */
	public synchronized ProcessInstanceStruct markProcessAsError(long procInstId, String reason, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pis = _userAgent.markProcessAsError(procInstId, reason, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pis;

	}

	/**
	 * Boolean.valueOf yields true only for the text "true" in any letter case. A null or any other
	 * option therefore takes the else branch and asks the server to remove the bean. Any exception
	 * is logged and swallowed, so callers such as logout never see it. If the remote remove
	 * throws, the assignment after it is skipped and _userAgent keeps the old stub.
	 */
	public synchronized void remove(String option)
	{
		try
		{
			// With the option true, only the local reference is dropped and no remote call is
			// made.
			if (Boolean.valueOf(option).booleanValue())
				_userAgent = null;
			else
			{
				// The remote remove must come before the field is cleared, since clearing it first
				// would leave nothing to call remove on.
				_userAgent.remove();
				_userAgent = null;
			}
		}
		catch (Exception e)
		{
			Log.println(0, "Failed to remove the bean." + e);
		}
	}

	/**
	 * Forwards the clientContext to the server's startup with the usual retries.
	 */
	public synchronized void startup(String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.startup(clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Counterpart of startup, forwarded with the same retry loop.
	 */
	public synchronized void shutdown(String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.shutdown(clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Takes an explicit client id, which may belong to a client other than the one getClientId
	 * reports for this proxy.
	 */
	public synchronized void forceLogout(long clientId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.forceLogout(clientId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the server's UserAgentInfo array unchanged after the usual retries.
	 */
	public synchronized UserAgentInfo[] getAllUserAgents(String clientContext) throws RemoteException, ServerOperationFailed
	{
		UserAgentInfo[] uai = null;
		int counter = 0;
		while (true)
		{
			try
			{
				uai = _userAgent.getAllUserAgents(clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return uai;
	}

	/**
	 * Forwarded with the clientContext only; the call carries no filter.
	 */
	public synchronized void deleteAllUserAgents(String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.deleteAllUserAgents(clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Releases the edit lock on a definition through the stub; pdIsLockedForEdit reports that lock
	 * state.
	 */
	public synchronized void unlockProcessDefinition(long procDefId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.unlockProcessDefinition(procDefId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Instance counterpart of unlockProcessDefinition; piIsLockedForEdit reports the lock state.
	 */
	public synchronized void unlockProcessInstance(long procInstId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.unlockProcessInstance(procInstId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Deletes an instance by id through the stub with the usual retries.
	 */
	public synchronized void deleteProcessInstance(long procInstId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.deleteProcessInstance(procInstId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * deleteFromDb is forwarded as is, and the returned String is whatever the server produces for
	 * the archived definition.
	 */
	public synchronized String archiveProcDef(long processDefinitionId, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		String apds = null;
		int counter = 0;
		while (true)
		{
			try
			{
				apds = _userAgent.archiveProcDef(processDefinitionId, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return apds;
	}

	/**
	 * The whole id array goes out in one remote call, so a retry re-sends every id rather than
	 * only those not yet handled.
	 */
	public synchronized long[] archiveMultipleProcDefs(long[] procDefIdArray, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long[] apdi = null;
		int counter = 0;
		while (true)
		{
			try
			{
				apdi = _userAgent.archiveMultipleProcDefs(procDefIdArray, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return apdi;
	}

	/**
	 * Single-instance form of the archive call; the returned String is passed back unchanged.
	 */
	public synchronized String archiveProcInst(long processInstanceId, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		String api = null;
		int counter = 0;
		while (true)
		{
			try
			{
				api = _userAgent.archiveProcInst(processInstanceId, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return api;
	}

	/**
	 * Same shape as archiveProcInst but forwarded to the server's archiveClosedProcInst.
	 */
	public synchronized String archiveClosedProcInst(long processInstanceId, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		String acpi = null;
		int counter = 0;
		while (true)
		{
			try
			{
				acpi = _userAgent.archiveClosedProcInst(processInstanceId, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return acpi;
	}

	/**
	 * As with archiveMultipleProcDefs, the array is sent whole, and the result array comes back
	 * from the server unchanged.
	 */
	public synchronized long[] archiveMultipleProcInsts(long[] procInstIdArray, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long[] ampi = null;
		int counter = 0;
		while (true)
		{
			try
			{
				ampi = _userAgent.archiveMultipleProcInsts(procInstIdArray, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return ampi;
	}

	/**
	 * Batch form of archiveClosedProcInst, sent as one remote call per attempt.
	 */
	public synchronized long[] archiveMultipleClosedProcInsts(long[] procInstIdArray, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long[] amcpi = null;
		int counter = 0;
		while (true)
		{
			try
			{
				amcpi = _userAgent.archiveMultipleClosedProcInsts(procInstIdArray, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return amcpi;
	}

	/**
	 * startDate and endDate are plain long values passed through without checks, so their unit and
	 * order are left to the server.
	 */
	public synchronized long[] archiveClosedProcInstsByDateRange(long startDate, long endDate, boolean deleteFromDb, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long[] acpi = null;
		int counter = 0;
		while (true)
		{
			try
			{
				acpi = _userAgent.archiveClosedProcInstsByDateRange(startDate, endDate, deleteFromDb, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return acpi;
	}

	/**
	 * Returns the String the server holds for the archived definition, fetched with the usual
	 * retries.
	 */
	public synchronized String getArchivedProcDef(long processDefinitionId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		String apd = null;
		int counter = 0;
		while (true)
		{
			try
			{
				apd = _userAgent.getArchivedProcDef(processDefinitionId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return apd;
	}

	/**
	 * Instance counterpart of getArchivedProcDef.
	 */
	public synchronized String getArchivedProcInst(long processInstanceId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		String api = null;
		int counter = 0;
		while (true)
		{
			try
			{
				api = _userAgent.getArchivedProcInst(processInstanceId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return api;
	}

	/**
	 * Like getProcessInstance, this wraps the returned id in a proxy inside the try, using
	 * ProcessDefinitionProxy.getProxy with this proxy and the same clientContext.
	 */
	public synchronized ProcessDefinitionProxy createProcDefFromXML(String XMLString, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessDefinitionProxy pdp = null;
		long pdId = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				pdId = _userAgent.createProcDefFromXML(XMLString, clientContext);
				pdp = ProcessDefinitionProxy.getProxy(pdId, this, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pdp;
	}

	/**
	 * Unlike createProcDefFromXML, this returns the server's struct directly and builds no proxy.
	 */
	public synchronized ProcessInstanceStruct createProcInstFromXML(String XMLString, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pis = _userAgent.createProcInstFromXML(XMLString, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pis;
	}

	/**
	 * Forwards the definition id and context; nothing is returned.
	 */
	public synchronized void publishProcessDefinition(long procDefId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.publishProcessDefinition(procDefId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Forwarded like publishProcessDefinition, with the same retry behaviour.
	 */
	public synchronized void obsoleteProcessDefinition(long processDefinitionId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.obsoleteProcessDefinition(processDefinitionId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * This and the next two methods each create a new definition version and return the server's
	 * new id. This one takes only the name and a comment, the next adds a parent version string,
	 * and the third takes a full parent ProcessDefinitionStruct.
	 */
	public synchronized long createProcDefVersionForName(String procDefName, String versionComment, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.createProcDefVersionForName(procDefName, versionComment, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * parentVersion is forwarded as a plain String without checks.
	 */
	public synchronized long createProcDefVersion(String procDefName, String versionComment, String parentVersion, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.createProcDefVersion(procDefName, versionComment, parentVersion, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * The parent definition is sent as a whole struct instead of being named by version.
	 */
	public synchronized long createProcDefVersionFromProcDef(String procDefName, String versionComment, ProcessDefinitionStruct parentProcDef, String clientContext) throws RemoteException,
			ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.createProcDefVersionFromProcDef(procDefName, versionComment, parentProcDef, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * Returns the server's version history array for the named definition unchanged.
	 */
	public synchronized ProcDefVersionHistoryStruct[] getPlanVersionHistory(String procDefName, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcDefVersionHistoryStruct[] pdver = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pdver = _userAgent.getPlanVersionHistory(procDefName, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pdver;
	}

	/**
	 * The clientContext comes first here, unlike most wrappers, and is forwarded in that same
	 * position. changeOwner is passed through untouched.
	 */
	public synchronized void reassign(String clientContext, String currentAssignee, String newAssignee, long procInstId, long activityInstanceId, boolean changeOwner) throws RemoteException,
			ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.reassign(clientContext, currentAssignee, newAssignee, procInstId, activityInstanceId, changeOwner);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Calls the stub directly with no retry loop, so a ConnectException or a deadlock error
	 * reaches the caller on the first failure.
	 */
	public synchronized int eiEstimateCount(long elementIteratorId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.eiEstimateCount(elementIteratorId);
	}

	/**
	 * howMany is a long here but an int in the two batch variants below, matching the stub's
	 * signatures.
	 */
	public synchronized IteratorElement[] eiGetNextN(long elementIteratorId, long howMany) throws RemoteException, ServerOperationFailed
	{
		IteratorElement[] iteratorElement = null;
		int counter = 0;

		while (true)
		{
			try
			{
				iteratorElement = _userAgent.eiGetNextN(elementIteratorId, howMany);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return iteratorElement;
	}

	/**
	 * Reads a batch after batchStartId; a retry asks for the same batch again with unchanged
	 * arguments.
	 */
	public synchronized IteratorElement[] eiGetNextBatch(long elementIteratorId, long batchStartId, int howMany) throws RemoteException, ServerOperationFailed
	{
		IteratorElement[] iteratorElement = null;
		int counter = 0;
		while (true)
		{
			try
			{
				iteratorElement = _userAgent.eiGetNextBatch(elementIteratorId, batchStartId, howMany);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

		return iteratorElement;
	}

	/**
	 * Mirror of eiGetNextBatch, anchored at batchEndId.
	 */
	public synchronized IteratorElement[] eiGetPreviousBatch(long elementIteratorId, long batchEndId, int howMany) throws RemoteException, ServerOperationFailed
	{
		IteratorElement[] iteratorElement = null;
		int counter = 0;

		while (true)
		{
			try
			{
				iteratorElement = _userAgent.eiGetPreviousBatch(elementIteratorId, batchEndId, howMany);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

		return iteratorElement;
	}

	/**
	 * Process attributes, data set values and attachments all go to the server in one call, and
	 * the long it returns is passed back.
	 */
	public synchronized long pdStartNewProcessWithData(long pdId, ProcessInstanceAVLElement[] avl, NameValueStruct[] dataSetAvl, NameValueStruct[] attachments, String clientContext)
			throws RemoteException, ServerOperationFailed
	{
		long ii = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				ii = _userAgent.pdStartNewProcessWithData(pdId, avl, dataSetAvl, attachments, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

		return ii;
	}

	/**
	 * Returns the long the server reports for the created process; the -1 initializer is never
	 * returned.
	 */
	public synchronized long pdCreateProcess(long pdId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.pdCreateProcess(pdId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * Three ids select the timer definition: the process definition, the activity definition and
	 * the timer definition.
	 */
	public synchronized ActivityTimerDefinitionStruct pdGetActivityTimerDefinition(long pdId, long actDefId, long actTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ActivityTimerDefinitionStruct atd = null;
		int counter = 0;
		while (true)
		{
			try
			{
				atd = _userAgent.pdGetActivityTimerDefinition(pdId, actDefId, actTimerDefId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return atd;
	}

	/**
	 * Fetches the complete ProcessDefinitionStruct through the retry loop.
	 */
	public synchronized ProcessDefinitionStruct pdGetAllDetails(long pdId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessDefinitionStruct pds = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pds = _userAgent.pdGetAllDetails(pdId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pds;
	}

	/**
	 * Sends a whole DataSetDefinitionStruct for the definition; nothing is returned.
	 */
	public synchronized void pdSetProcessDataSetDefinition(long pdId, DataSetDefinitionStruct dataSetDefinition, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.pdSetProcessDataSetDefinition(pdId, dataSetDefinition, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * The false initializer is never returned; the result is always the server's answer.
	 */
	public synchronized boolean pdIsLockedForEdit(long pdId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		boolean result = false;
		int counter = 0;
		while (true)
		{
			try
			{
				result = _userAgent.pdIsLockedForEdit(pdId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return result;
	}

	/**
	 * Returns the int the server reports for the edit request, unchanged.
	 */
	public synchronized int pdEdit(long pdId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int i = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				i = _userAgent.pdEdit(pdId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return i;
	}

	/**
	 * Sends the edited struct and returns the struct the server hands back.
	 */
	public synchronized ProcessDefinitionStruct pdCommit(long pdId, ProcessDefinitionStruct procDefStruct, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessDefinitionStruct pds = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pds = _userAgent.pdCommit(pdId, procDefStruct, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pds;
	}

	/**
	 * Forwarded with the definition id and clientContext, retried like the other void calls.
	 */
	public synchronized void pdCancel(long pdId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.pdCancel(pdId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the definition id the server reports for the instance.
	 */
	public synchronized long piGetProcessDefinitionId(long piId, String clientContext)throws RemoteException, ServerOperationFailed
	{
		long id = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				id = _userAgent.piGetProcessDefinitionId(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return id;
	}

	/**
	 * editProcess is passed to the server as is, and the int it returns comes back unchanged.
	 */
	public synchronized int piEdit(long piId, String clientContext, boolean editProcess) throws RemoteException,ServerOperationFailed
	{
		int ii = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				ii = _userAgent.piEdit(piId, clientContext, editProcess);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return ii;

	}
	/**
	 * Sends the ProcessEditStruct and returns the instance struct from the server.
	 */
	public synchronized ProcessInstanceStruct piCommit(long piId, ProcessEditStruct pes, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pis = _userAgent.piCommit(piId, pes, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pis;
	}
	/**
	 * Forwards to the stub's piCommitForMulipleEdit with the same arguments in the same order.
	 */
	public synchronized ProcessInstanceStruct piCommitForMulipleEdit(long piId, ProcessEditStruct pes, String clientContext)throws RemoteException, ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pis = _userAgent.piCommitForMulipleEdit(piId, pes, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pis;
	}

	/**
	 * cancelProcessDefEdit is forwarded untouched.
	 */
	public synchronized void piCancel(long piId, String clientContext, boolean cancelProcessDefEdit) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piCancel(piId, clientContext, cancelProcessDefEdit);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Reports the server's answer; the false initializer is only a placeholder.
	 */
	public synchronized boolean piIsLockedForEdit(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		boolean result = false;
		int counter = 0;
		while (true)
		{
			try
			{
				result = _userAgent.piIsLockedForEdit(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return result;
	}

	/**
	 * Returns the int from the server's piEditForEnactment, unchanged.
	 */
	public synchronized int piEditForEnactment(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int ii = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				ii = _userAgent.piEditForEnactment(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

		return ii;
	}

	/**
	 * The clientContext sits before the ProcessEditStruct here, the reverse of piCommit, and is
	 * forwarded in that order.
	 */
	public synchronized ProcessInstanceStruct piCommitEditForEnactment(long piId, String clientContext, ProcessEditStruct pes) throws RemoteException, ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pis = _userAgent.piCommitEditForEnactment(piId, clientContext, pes);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pis;
	}

	/**
	 * Forwarded with the instance id and clientContext.
	 */
	public synchronized void piCancelEditForEnactment(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piCancelEditForEnactment(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Sends no clientContext, only the instance id and the ActDeactStateStruct.
	 */
	public synchronized void piActivateDeactivateNode(long piId, ActDeactStateStruct actDeactStruct) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piActivateDeactivateNode(piId, actDeactStruct);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Fetches the full instance struct through the retry loop.
	 */
	public synchronized ProcessInstanceStruct piGetAllDetails(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessInstanceStruct pis = null;
		int counter = 0;
		while (true)
		{
			try
			{
				pis = _userAgent.piGetAllDetails(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pis;

	}

	/**
	 * Sends the parent instance, sub-process definition, activity instance and data map, and
	 * returns the long the server reports.
	 */
	public synchronized long piSubProcessWorkItem(long piId, long subProcDefId, long actInstId, MapElement[] dataMap, String clientContext) throws RemoteException, ServerOperationFailed
	{
		long ii = -1;
		int counter = 0;

		while (true)
		{
			try
			{
				ii = _userAgent.piSubProcessWorkItem(piId, subProcDefId, actInstId, dataMap, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return ii;
	}

	/**
	 * Like openListCompositeFilter, this wraps the returned list id in an ElementIteratorProxy
	 * bound to this proxy, inside the try.
	 */
	public synchronized ElementIteratorProxy piGetHistory(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ElementIteratorProxy eip = null;
		long eid = -1;
		int counter = 0;
		while (true)
		{
			try
			{
				eid = _userAgent.piGetHistory(piId, clientContext);
				eip = new ElementIteratorProxy(eid, this);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return eip;
	}

	/**
	 * Returns the HistoryStruct array from the server unchanged.
	 */
	public synchronized HistoryStruct[] piGetOutStandingEvents(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		HistoryStruct[] hs = null;
		int counter = 0;
		while (true)
		{
			try
			{
				hs = _userAgent.piGetOutStandingEvents(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return hs;
	}

	/**
	 * Returns the attachment name/value pairs as the server sends them.
	 */
	public synchronized NameValueStruct[] piGetAttachments(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		NameValueStruct[] nvs = null;
		int counter = 0;
		while (true)
		{
			try
			{
				nvs = _userAgent.piGetAttachments(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return nvs;
	}

	/**
	 * The forms come back as a raw byte array, which is passed on without decoding.
	 */
	public synchronized byte[] piGetFormsForActivityInstance(long piId, long activityInstId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		byte[] b = null;
		int counter = 0;
		while (true)
		{
			try
			{
				b = _userAgent.piGetFormsForActivityInstance(piId, activityInstId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return b;
	}

	/**
	 * Returns every data set element, unlike piGetProcessDataSetElements, which takes a list of
	 * names.
	 */
	public synchronized AVLElement[] piGetAllProcessDataSetElements(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		AVLElement av[] = null;
		int counter = 0;
		while (true)
		{
			try
			{
				av = _userAgent.piGetAllProcessDataSetElements(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return av;
	}

	/**
	 * attributeNameList is forwarded as given, and the matching pairs come back from the server.
	 */
	public synchronized NameValueStruct[] piGetProcessDataSetElements(long piId, String[] attributeNameList, String clientContext) throws RemoteException, ServerOperationFailed

	{
		NameValueStruct[] nv = null;
		int counter = 0;
		while (true)
		{
			try
			{
				nv = _userAgent.piGetProcessDataSetElements(piId, attributeNameList, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return nv;
	}

	/**
	 * Writes the given name/value pairs in one call; a retry re-sends the whole array.
	 */
	public synchronized void piSetProcessDataSetElements(long piId, NameValueStruct[] avl, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piSetProcessDataSetElements(piId, avl, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the arrow instances the server lists for the activity.
	 */
	public synchronized ArrowInstanceStruct[] piGetChoiceArrowInstances(long piId, long activityId, String clientContext) throws RemoteException, ServerOperationFailed

	{
		ArrowInstanceStruct[] ais = null;
		int counter = 0;
		while (true)
		{
			try
			{
				ais = _userAgent.piGetChoiceArrowInstances(piId, activityId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return ais;
	}

	/**
	 * This and the next two wrappers change an activity instance's state and differ only in the
	 * stub method they call.
	 */
	public synchronized void piActivateActivityInstance(long piId, long activityInstanceId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piActivateActivityInstance(piId, activityInstanceId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Forwarded with the same three arguments as piActivateActivityInstance.
	 */
	public synchronized void piDeactivateActivityInstance(long piId, long activityInstanceId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piDeactivateActivityInstance(piId, activityInstanceId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded with the same three arguments as piActivateActivityInstance.
	 */
	public synchronized void piResetActivityInstance(long piId, long activityInstanceId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piResetActivityInstance(piId, activityInstanceId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * piStart, piAbort, piSuspend and piResume share the same two arguments and retry loop.
	 */
	public synchronized void piStart(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piStart(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded like piStart.
	 */
	public synchronized void piAbort(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piAbort(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded like piStart.
	 */
	public synchronized void piSuspend(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piSuspend(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded like piStart.
	 */
	public synchronized void piResume(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piResume(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * duration is the last argument and is forwarded unchanged, together with the chosen arrow id.
	 */
	public synchronized void piMakeChoice(long piId, long activityId, long arrowId, String clientContext, long duration) throws RemoteException,
			ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piMakeChoice(piId, activityId, arrowId,
						clientContext, duration);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * The work-item wrappers from here to piDeclineWorkItem take the same instance, work item and
	 * context triple.
	 */
	public synchronized void piSuspendWorkItem(long piId, long workItemId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piSuspendWorkItem(piId, workItemId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded with the same triple as piSuspendWorkItem.
	 */
	public synchronized void piResumeWorkItem(long piId, long workItemId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piResumeWorkItem(piId, workItemId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded with the same triple as piSuspendWorkItem.
	 */
	public synchronized void piMarkWorkItemRead(long piId, long workItemId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piMarkWorkItemRead(piId, workItemId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Forwarded with the same triple as piSuspendWorkItem.
	 */
	public synchronized void piDeclineWorkItem(long piId, long workItemId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piDeclineWorkItem(piId, workItemId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * The whole new assignee array is sent in one call.
	 */
	public synchronized void piReassign(long piId, long activityInstanceId, String[] newSetOfAssignees, String clientContext) throws RemoteException, ServerOperationFailed

	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piReassign(piId, activityInstanceId, newSetOfAssignees, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}

	}

	/**
	 * Returns the process-level timer statuses unchanged; getProcessTimers near the end delegates
	 * here.
	 */
	public synchronized TimerStatusAtt[] piGetProcessTimers(long piId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		TimerStatusAtt[] tsa = null;
		int counter = 0;
		while (true)
		{
			try
			{
				tsa = _userAgent.piGetProcessTimers(piId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return tsa;
	}

	/**
	 * Activity-level counterpart of piGetProcessTimers; getActivityTimers near the end delegates
	 * here.
	 */
	public synchronized TimerStatusAtt[] piGetActivityTimers(long piId, long activityInstanceId, String clientContext) throws RemoteException, ServerOperationFailed

	{
		TimerStatusAtt[] tsa = null;
		int counter = 0;
		while (true)
		{
			try
			{
				tsa = _userAgent.piGetActivityTimers(piId, activityInstanceId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return tsa;
	}

	public synchronized void piSetWorkItemPriority(long piId, long workItemId, int priority, String _clientContext) throws RemoteException,
			ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				// The log line sits inside the try, so it is written once per attempt, including
				// every retry.
				Log.println(2, "UserAgentProxy.setPriority: " + piId + "  " + workItemId + "  " + priority + "  " + _clientContext);
				_userAgent.piSetWorkItemPriority(piId, workItemId,priority, _clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * option and dataItemProperties are forwarded untouched.
	 */
	public synchronized void piSubProcessCompleted(long piId, long niId, String option, Properties dataItemProperties, String clientContext) throws RemoteException,
			ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.piSubProcessCompleted(piId, niId, option, dataItemProperties, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns straight from the try with no clientContext, so the loop ends only by that return or
	 * by an exception.
	 */
	public synchronized int piGetSeqId(long piId) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				return _userAgent.piGetSeqId(piId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the server's Entity array for the path unchanged.
	 */
	public synchronized Entity[] dmsGetDocuments(String dirPath) throws RemoteException, ServerOperationFailed
	{
		Entity[] docs = null;
		int counter = 0;
		while (true)
		{
			try
			{
				docs = _userAgent.dmsGetDocuments(dirPath);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return docs;
	}

	/**
	 * Forwards the file and mode strings and returns the String the server reports.
	 */
	public synchronized String dmsCheckOut(String file, String mode) throws RemoteException, ServerOperationFailed
	{
		String str = null;
		int counter = 0;
		while (true)
		{
			try
			{
				str = _userAgent.dmsCheckOut(file,mode);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return str;
	}

	/**
	 * fileID is an int, the same type the dmsOpenFor methods return.
	 */
	public synchronized void dmsCheckIn(String path, int fileID) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.dmsCheckIn(path, fileID);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the directory string the server reports.
	 */
	public synchronized String dmsGetReadDirectory() throws RemoteException, ServerOperationFailed
	{
		String dir = null;
		int counter = 0;
		while (true)
		{
			try
			{
				dir = _userAgent.dmsGetReadDirectory();
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return dir;
	}

	/**
	 * Write-side counterpart of dmsGetReadDirectory.
	 */
	public synchronized String dmsGetWriteDirectory() throws RemoteException, ServerOperationFailed
	{
		String dir = null;
		int counter = 0;
		while (true)
		{
			try
			{
				dir = _userAgent.dmsGetWriteDirectory();
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return dir;
	}

	/**
	 * overwrite is forwarded as is.
	 */
	public synchronized void dmsCheckInNew(String fileName, String destPath, boolean overwrite) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.dmsCheckInNew(fileName, destPath, overwrite);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the root directory names unchanged.
	 */
	public synchronized String[] dmsGetRootDirectories() throws RemoteException, ServerOperationFailed
	{
		String[] dirs = null;
		int counter = 0;
		while (true)
		{
			try
			{
				dirs = _userAgent.dmsGetRootDirectories();
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return dirs;
	}

	/**
	 * Returns the user names the server lists for groupName.
	 */
	public synchronized String[] dirGetUserList(String groupName) throws RemoteException, ServerOperationFailed
	{
		String[] users = null;
		int counter = 0;
		while (true)
		{
			try
			{
				users = _userAgent.dirGetUserList(groupName);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return users;
	}

	/**
	 * Returns the group names the server lists.
	 */
	public synchronized String[] dirGetGroups() throws RemoteException, ServerOperationFailed
	{
		String[] groups = null;
		int counter = 0;
		while (true)
		{
			try
			{
				groups = _userAgent.dirGetGroups();
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return groups;
	}

	/**
	 * The profile is keyed by the given string and comes back as an AttributeData array.
	 */
	public synchronized AttributeData[] dirGetUserProfile(String key) throws RemoteException, ServerOperationFailed
	{
		AttributeData[] data = null;
		int counter = 0;
		while (true)
		{
			try
			{
				data = _userAgent.dirGetUserProfile(key);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return data;
	}

	/**
	 * Creates a profile under key from the given attributes in one call.
	 */
	public synchronized void dirCreateUserProfile(String key, AttributeData[] attributeList) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.dirCreateUserProfile(key,attributeList);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Same arguments as dirCreateUserProfile, sent to the update call.
	 */
	public synchronized void dirUpdateUserProfile(String key, AttributeData[] attributeList) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.dirUpdateUserProfile(key,attributeList);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Returns the directory strings the server lists for key.
	 */
	public synchronized String[] dirGetUserDirectories(String key) throws RemoteException, ServerOperationFailed
	{
		String[] st = null;
		int counter = 0;
		while (true)
		{
			try
			{
				st = _userAgent.dirGetUserDirectories(key);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return st;
	}

	/**
	 * Removes the profile stored under key.
	 */
	public synchronized void dirDeleteUserProfile(String key) throws RemoteException, ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				_userAgent.dirDeleteUserProfile(key);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}

	/**
	 * Asks the server for a range of numberOfId ids of the given object type and returns its
	 * ObjectIDRange.
	 */
	public synchronized ObjectIDRange getObjectIDRange(DbObjectTypeEnum dbObjectType, int numberOfId) throws RemoteException, ServerOperationFailed
	{
		ObjectIDRange oir = null;
		int counter = 0;
		while (true)
		{
			try
			{
				oir = _userAgent.getObjectIDRange(dbObjectType, numberOfId);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return oir;
	}

	/**
	 * This method returns the ProcessDefinitionStruct from the Server.
	 * 
	 * @param processDefinitionId
	 *            the id of the ProcessDefinition
	 * @param clientContext
	 *            the client context of the ProcessDefinition
	 * @return the ProcessDefinitionStruct object from the Server
	 * @exception com.belnonex.iflow.common.exceptions.ServerOperationFailed
	 *                throwed when the Server encounters a problem
	 */
	public synchronized ProcessDefinitionStruct getProcessDefinitionStructFromServer(long processDefinitionId, String clientContext) throws RemoteException, ServerOperationFailed
	{
		ProcessDefinitionStruct pds = null;
		int counter = 0;
		while (true)
		{
			try
			{
				// Forwards to the stub's getProcessDefinition; only the wrapper's name differs.
				pds = _userAgent.getProcessDefinition(processDefinitionId, clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return pds;
	}

	public synchronized void piAcceptWorkItem(long piId,long workItemId, String clientContext) throws RemoteException,ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				// Forwarded with the instance id, work item id and context.
				_userAgent.piAcceptWorkItem(piId,workItemId,clientContext);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}
	
	/**
	 * to provide the record time functionality
	 * @param piId
	 * @param activityId
	 * @param clientContext
	 * @param duration
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized void piRecordWorkTime(long piId,long activityId, String clientContext, long duration) throws RemoteException,ServerOperationFailed
	{
		int counter = 0;
		while (true)
		{
			try
			{
				// Forwards to the stub's piRecodWorkTime with the arguments in the same order.
				_userAgent.piRecodWorkTime(piId,activityId,clientContext,duration);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}				
	}
	
	public synchronized void resetLDAPUsersList() throws RemoteException,ServerOperationFailed
	{
		int counter=0;
		while(true){
		try
		{
			// Forwards to the stub's resetUsersList; nothing is returned.
			_userAgent.resetUsersList();
			break;
		}
		catch (Exception e)
		{
			handleConnectException(e, counter);
		}
		++counter;
		}
		
	}
	public synchronized void resetLDAPGroupsList() throws RemoteException,ServerOperationFailed
	{
		int counter=0;
		while(true){
		try
		{
			// Forwards to the stub's resetGroupsList; nothing is returned.
			_userAgent.resetGroupsList();
			break;
		}
		catch (Exception e)
		{
			handleConnectException(e, counter);
		}
		++counter;
		}
		
	}
	
	/**
	 * Returns an int from the server; dmsReadFile, dmsWriteToFile and dmsCloseFile below each take
	 * an int fileId.
	 */
	public synchronized int dmsOpenForReading(String file,int sizeInK)throws RemoteException, ServerOperationFailed
	{
		int i=-1;
		int counter=0;
		while(true){
			try
			{
				i=_userAgent.dmsOpenForReading(file,sizeInK);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return i;
	}
	
	/**
	 * overWrite and sizeInK are forwarded unchanged, and the int result is returned.
	 */
	public synchronized int dmsOpenForWritting(String file,int sizeInK,boolean overWrite)throws RemoteException,ServerOperationFailed
	{
		int i=-1;
		int counter=0;
		while(true){
			try
			{
				i=_userAgent.dmsOpenForWritting(file,sizeInK,overWrite);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return i;
	}
	
	/**
	 * Returns the bytes the server sends for fileId unchanged.
	 */
	public synchronized byte[] dmsReadFile(int fileId)throws RemoteException,ServerOperationFailed
	{
		byte[] b=null;
		int counter=0;
		while(true){
			try
			{
				b=_userAgent.dmsReadFile(fileId);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return b;
	}
	
	/**
	 * Each attempt sends the same data array and sizeInk, so a retry repeats the whole write call.
	 */
	public synchronized void dmsWriteToFile(int fileId,byte[] data,int sizeInk)throws RemoteException,ServerOperationFailed
	{
		int counter=0;
		while(true){
			try
			{
				_userAgent.dmsWriteToFile(fileId,data,sizeInk);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}
	
	/**
	 * save and overWrite are passed through as given.
	 */
	public synchronized void dmsCloseFile(int fileId, boolean save,boolean overWrite)throws RemoteException,ServerOperationFailed
	{
		int counter=0;
		while(true){
			try
			{
				_userAgent.dmsCloseFile(fileId, save, overWrite);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}
	
	/**
	 * Forwarded with the path only.
	 */
	public synchronized void dmsDeleteFile(String filePath) throws RemoteException,ServerOperationFailed
	{
		int counter=0;
		while(true){
			try
			{
				_userAgent.dmsDeleteFile(filePath);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}
	
	/**
	 * dmsLock and dmsUnLock differ only in the stub method they call.
	 */
	public synchronized void dmsLock(String filePath) throws RemoteException,ServerOperationFailed
	{
		int counter=0;
		while(true){
			try
			{
				_userAgent.dmsLock(filePath);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}
	
	/**
	 * Forwarded with the path only.
	 */
	public synchronized void dmsUnLock(String filePath)throws RemoteException,ServerOperationFailed{
		int counter=0;
		while(true){
			try
			{
				_userAgent.dmsUnLock(filePath);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
	}
	
	/**
	 * Sends the event XML as a String and returns the server's TriggerResult.
	 */
	public synchronized TriggerResult processTriggerEvent(String eventXml)throws RemoteException,ServerOperationFailed{
		TriggerResult trgr = null;
		int counter=0;
		while(true){
			try
			{
				trgr=_userAgent.processTriggerEvent(eventXml);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return trgr;
	}
	/**
	 * Forwards to the stub's pdSetTriggerState and returns its int.
	 */
	public synchronized int setTriggerState(TriggerDefinitionStruct trigger, int state) throws RemoteException,ServerOperationFailed{
		int i=-1;
		int counter=0;
		while(true){
			try
			{
				i=_userAgent.pdSetTriggerState(trigger,state);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
		}
		return i;
	}
	
	public UserAgentServiceProxy getServerProxy()
	{
		// The cast throws ClassCastException if the session passed to the constructor is not a
		// WFSessionImpl.
		return ((WFSessionImpl)_wfSession).getServerProxy();
	}
				
	/**
	 * Any failure of the session's reconnect is logged and replaced by ServerOperationFailed
	 * 18351. Because this is called from inside handleConnectException, that exception ends the
	 * caller's retry loop.
	 */
	private void reconnect() throws RemoteException, ServerOperationFailed {
		try {
			_wfSession.reconnect();
		}
		catch (Exception e) {
			Log.println(0, "WFSessionImpl.reconnect: " + e);
			throw new ServerOperationFailed(18351);
		}
	}

	public synchronized void piDeleteProcessTimerInstance(long piId, long processTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed {}
	
	public synchronized void piDeleteProcessTimer(long piId, long processTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed {}
	
	public void invalidateSession() {}
	
	public void proxyLogout(UserAgentProxy proxy, long clientId, boolean autoRemoveSession, String clientContext) throws ServerOperationFailed, RemoteException {}  

    public void piDeleteActivityTimer(long piId, long activityDefId, long activityTimerId, String clientContext) throws RemoteException, ServerOperationFailed {}
    
    public synchronized void recoverEvents(String serverName) throws RemoteException,ServerOperationFailed
	{
			int counter=0;
			while(true){
			try
			{
				// Forwards the server name and returns nothing.
				_userAgent.recoverEvents(serverName);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			++counter;
			}
    }
    /**
     * @param iflowProper
     * @throws RemoteException
     * @throws ServerOperationFailed
     */
    public synchronized void updateIflowProperty(Properties iflowProper) throws RemoteException,ServerOperationFailed
    {
    		int counter=0;
    		while(true){
    		try
    		{
    			// The Properties object is sent whole in each attempt.
    			_userAgent.updateIflowProperty(iflowProper);
    			break;
    		}
    		catch (Exception e)
    		{
    			handleConnectException(e, counter);
    		}
    		++counter;
    		}
    }

	/**
	 * Decides for a failed attempt whether to throw or to return so the caller retries, with
	 * reconnectCntr as the number of attempts that failed before this one. The order of the checks
	 * matters: the transaction test runs first, so even a ConnectException carrying that marker is
	 * never retried. Connection-type exceptions get at most ServerReconnectCounter reconnects.
	 * Deadlock-like server errors get at most five pauses. Other RemoteExceptions are rethrown,
	 * and anything else is wrapped.
	 */
	private void handleConnectException(Exception e, int reconnectCntr) throws RemoteException, ServerOperationFailed
	{
		Log.println(0, e);
		//Check for the server reconnect
		//When Server Transaction is GLobal, return Transaction Wrong Error and don't do any reconnect.
		if ((e instanceof RemoteException)
			&& e.toString().indexOf("TX_IN_METHOD: wrong transaction")
					!= -1)
		{
			// A RemoteException whose text contains the TX_IN_METHOD wrong-transaction marker
			// becomes ServerOperationFailed 23509, wrapping the original, with no reconnect.
			throw new ServerOperationFailed(
				23509,
				e);
		}
		// ConnectException, NoSuchObjectException and MarshalException all extend RemoteException.
		// Once the limit is reached they skip this branch and are rethrown unchanged by the
		// RemoteException branch below.
		if ((e instanceof ConnectException
			|| e instanceof NoSuchObjectException
			|| e instanceof MarshalException)
			&& reconnectCntr < UserAgentProxyImpl.ServerReconnectCounter)
		{
			Log.println(
				0,
				"UseerAgentProxyImpl("+ this.hashCode() +
					") handleConnectException:Connection Exception Happened: " +
					e);
			// With auto-reconnect off, a connection failure within the limit is wrapped in
			// ServerOperationFailed, while one beyond the limit is still thrown as the original
			// RemoteException.
			if (!ModelConnector.autoReconnect)
			{
				Log.println(0, e);
				throw new ServerOperationFailed(e);
			}
			else
			{
				//Check to reconnect with the Server
				Log.println(0, "Trying to reconnect with the Server.");
				try
				{
					// Waits about one second before reconnecting; an interrupt only cuts the pause
					// short and does not stop the reconnect.
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
				}
				// Returning normally after reconnect is what makes the caller loop and call the
				// stub again. Because the loop reads _userAgent on each attempt, a stub replaced
				// through setWrappedObject is used by the next try.
				reconnect();
			}
		}
		else if (e instanceof ServerOperationFailed)
		{
    		// Server-side failures are retried only when the upper-cased message mentions a
    		// deadlock (HSQLDB: a serialization failure, its transaction rolled back), and only for
    		// attempts 0 to 4. Each retry waits about two seconds. Every other ServerOperationFailed
    		// is rethrown unchanged.
    		String msg = e.getMessage().toUpperCase();
    		if ((msg.indexOf("DEADLOCK") >= 0 || msg.indexOf("SQLCODE: -911") >= 0
    				|| msg.indexOf("SERIALIZATION FAILURE") >= 0) && reconnectCntr < 5) {
    			try {
    				// The counter is shared with the connection retries. Two connection failures
    				// followed by deadlocks thus allow three more deadlock pauses, not five.
    				Thread.sleep(2000);
    			} catch (InterruptedException ex) {
    			}
    		}
    		else
    			throw (ServerOperationFailed) e;
		}
		else if (e instanceof RemoteException)
		{
			// A RemoteException outside the cases above, for example a ConnectException after the
			// reconnect limit, reaches the caller with its original type.
			throw (RemoteException) e;
		}
		else
		{
			Log.println(0, e);
			// Any other exception, including NullPointerException or ClassCastException from the
			// wrapper itself, becomes a ServerOperationFailed wrapping it and ends the loop.
			throw new ServerOperationFailed(e);
		}
	}

	/**
	 * Gets a WFAppManifest object containing information about which BPDs and
	 * BPMs belong to the specified BPLs - see method javadoc of UserAgent
	 * @param planIDs
	 * @param clientContext
	 * @return
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized WFAppManifest getWFAppManifest(long[] planIDs, String clientContext) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Returns the manifest built by the server for the given plan ids, from inside the
				// try.
				return _userAgent.getWFAppManifest(planIDs, clientContext);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	/**
	 * Insures that all referenced BPMs and BPDs described in the specified WFAppManifest exist in the 
	 * database that the server is using - Sets the databaseIDs of the BPMs and BPDs in the 
	 * manifest accordingly
	 * @param appDescriptor
	 * @return
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized WFAppManifest checkWFAppManifest(WFAppManifest appDescriptor) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Returns the manifest the server sends back, not the object that was passed in.
				return _userAgent.checkWFAppManifest(appDescriptor);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	/**
	 * Creates a zip file containing all the resources described in the specified WFAppManifest and
	 * stores it in DMS - returns the full path of the zip file in DMS if successful
	 * @param manifest
	 * @return
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized String packageWFApp(WFAppManifest manifest) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Returns the String the server reports for the packaged application.
				return _userAgent.packageWFApp(manifest);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	
	public synchronized String installWFApp(String packageDMSPath) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Forwards the DMS path and returns the server's String result.
				return _userAgent.installWFApp(packageDMSPath);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	public synchronized long getActivityWaitTime(long actDefId)  throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// The statistics wrappers from here to getAllProcessesWaiting return the server's
				// long unchanged; this one and the next two are keyed by activity definition id.
				return _userAgent.getActivityWaitTime(actDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized long getNoOfActivitiesWaiting(long actDefId) throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Keyed by activity definition id like getActivityWaitTime.
				return _userAgent.getNoOfActivitiesWaiting(actDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized long getActivityCycleTime(long actDefId) throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Keyed by activity definition id like getActivityWaitTime.
				return _userAgent.getActivityCycleTime(actDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized long getProcessWaitTime(long procDefId)  throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// This and the next two are keyed by process definition id instead.
				return _userAgent.getProcessWaitTime(procDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	public synchronized long getNoOfProcessesWaiting(long procDefId) throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Keyed by process definition id like getProcessWaitTime.
				return _userAgent.getNoOfProcessesWaiting(procDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	public synchronized long getProcessCycleTime(long procDefId) throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Keyed by process definition id like getProcessWaitTime.
				return _userAgent.getProcessCycleTime(procDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized long getAvgTimeAllActivity() throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Takes no id and returns the server's aggregate value.
				return _userAgent.getAvgTimeAllActivity();
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized long getAvgTimeAllProcesses() throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Takes no id and returns the server's aggregate value.
				return _userAgent.getAvgTimeAllProcesses();
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	public synchronized long getAllProcessesWaiting() throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Takes no id and returns the server's aggregate value.
				return _userAgent.getAllProcessesWaiting();
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized Hashtable getAllTemplates() throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Returns the server's raw Hashtable as is; its key and value types are not
				// checked here.
				return _userAgent.getAllTemplates();
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized Hashtable getAllActivities(long procDefId)  throws RemoteException, ServerOperationFailed {
		int counter = 0;
		while(true)
		{
			try
			{
				// Same raw Hashtable pass-through, keyed by process definition id.
				return _userAgent.getAllActivities(procDefId);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized void addKPI(KPIDefinitionStruct kpiDefStruct) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Sends the whole KPI definition struct in one call.
				_userAgent.addKPI(kpiDefStruct);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	public synchronized KPIDefinitionStruct[] getKPIThresholdDefs() throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Returns the server's array of KPI definitions unchanged.
				return _userAgent.getKPIThresholdDefs();
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	public synchronized void updateKPIDef(KPIDefinitionStruct kpiDefStruct) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Sends the modified struct whole, like addKPI.
				_userAgent.updateKPIDef(kpiDefStruct);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	public synchronized void deleteKPIDef(long kpiId) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Deletes by KPI id only.
				_userAgent.deleteKPIDef(kpiId);
				break;
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
	}
	
	public synchronized long getKPIValue(long kpiid) throws RemoteException, ServerOperationFailed{
		int counter = 0;
		while(true)
		{
			try
			{
				// Returns the long the server reports for the KPI id.
				return _userAgent.getKPIValue(kpiid);
			}
			catch (Exception e)
			{
				handleConnectException(e, counter);
			}
			counter++;
		}
		
	}
	
	public synchronized boolean isAdmin() throws RemoteException, ServerOperationFailed{
		int counter=0;
		while(true){
			try
			{
				// Returns the server's boolean directly from the try.
				return _userAgent.isAdmin();
			}
			catch(Exception ex)
			{
				handleConnectException(ex, counter);
				
			}
			counter++;
		}
		
	}
	public synchronized void syncUpWithRepository() throws RemoteException, ServerOperationFailed{
		int counter=0;
		while(true){
			try
			{
				// Takes no arguments and returns nothing.
				_userAgent.syncUpWithRepository();
				break;
			}
			catch(Exception ex)
			{
				handleConnectException(ex, counter);
			}
			counter++;
		}
	}
	
	public synchronized String refreshWIforProcess(long procInstId, String role, boolean ignoreActivityWithRoleScript, String clientContext) throws RemoteException, ServerOperationFailed{
        int counter=0;
        while(true){
        try
        {
            // role and ignoreActivityWithRoleScript are forwarded untouched, and the server's
            // String is returned.
            return _userAgent.refreshWIforProcess(procInstId, role, ignoreActivityWithRoleScript, clientContext);
            
        }
        catch(Exception ex)
        {
            handleConnectException(ex, counter);
        }
        counter++;
        }
	}
	/* (non-Javadoc)
	 * @see com.belnonex.iflow.model.wfcore.UserAgentProxy#getActiveProcessInstancesForPlan(long)
	 */
	public synchronized long[] getActiveProcessInstancesForPlan(long planId) throws RemoteException, ServerOperationFailed {
		long[] ids = null;
		int counter=0;
		while(true){
		try
		{
			// Forwards to the stub's getActiveProcessInstancesForProcDef, passing planId as the
			// process definition id.
			return _userAgent.getActiveProcessInstancesForProcDef(planId);
			
		}
		catch(Exception ex)
		{
			handleConnectException(ex, counter);
			
		}
		counter++;
		}
	}
	/* (non-Javadoc)
	 * @see com.belnonex.iflow.model.wfcore.UserAgentProxy#getAllProcessDefinitionIds()
	 */
	public synchronized long[] getAllProcessDefinitionIds() throws RemoteException, ServerOperationFailed {
		long[] ids = null;
		int counter=0;
		while(true){
		try
		{
			// Returns the server's id array directly from the try.
			return _userAgent.getAllProcessDefinitionIds();
			
		}
		catch(Exception ex)
		{
			handleConnectException(ex, counter);
		}
		counter++;
		}
	}
	public synchronized NameValueStruct[] getOptimizedUDAList() throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
		try
		{
			// Returns the name/value list the server reports.
			return _userAgent.getOptimizedUDAList();
		}
		catch(Exception ex)
		{
			handleConnectException(ex, counter);
		}
		counter++;
		}
	}
	public synchronized void replaceOptimizedUDA(String newUdaName, String oldUdaName, int type) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
			try
			{
				// Sends the new name, the old name and the int type in one call.
				_userAgent.replaceOptimizedUDA(newUdaName, oldUdaName, type);
				break;
			}
			catch(Exception ex)
			{
				handleConnectException(ex, counter);
			}
			counter++;
		}
	}

	public synchronized void deleteSearch(String userId, String queryName, String queryType) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
			try{
				// Deletes a saved search identified by user, query name and query type.
				_userAgent.deleteSearch(userId, queryName, queryType);
				break;
			}catch(Exception ex){
					handleConnectException(ex, counter);
			}
			counter++;
		}
	}

	public synchronized SearchStruct getSearch(String userId, String queryName, String queryType) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
				try{
					// Looks a saved search up by the same three keys used by deleteSearch.
					return _userAgent.getSearch(userId, queryName, queryType);
				}catch(Exception ex){
					handleConnectException(ex, counter);
				}
				counter++;	
		}
	}

	public synchronized void createSearch(SearchStruct sStruct) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
				try{
					// Sends the whole SearchStruct to the server.
					_userAgent.createSearch(sStruct);
					break;
				}catch(Exception ex){
					handleConnectException(ex, counter);
				}
				counter++;
		}
	}

	public synchronized void updateSearch(SearchStruct sStruct) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
				try{
					// Sends the whole SearchStruct, like createSearch.
					_userAgent.updateSearch(sStruct);
					break;
				}catch(Exception ex){
					handleConnectException(ex, counter);
				}
				counter++;
			}
	}

	public synchronized SearchStruct[] getAllSearchs(String userId, String queryType) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
			try{
				// Returns every saved search for the user and query type.
				return _userAgent.getAllSearchs(userId, queryType);
			}catch(Exception ex){
				handleConnectException(ex, counter);
			}
			counter++;
		}
	}

	public synchronized SearchStruct getDefaultSearchQuery(String userId, String queryType) throws RemoteException, ServerOperationFailed {
		int counter=0;
		while(true){
			try{
				// Returns the server's default search for the user and query type.
				return _userAgent.getDefaultSearchQuery(userId, queryType);
			}catch(Exception ex){
				handleConnectException(ex, counter);
			}
			counter++;
		}
	}
	/**
	 * Returns the client id last fetched by getClientId().
	 * @return
	 */
	public synchronized long getLocalClientId(){
		// No remote call is made here: the value is -1 until getClientId has succeeded once, and
		// otherwise the last id it fetched.
		return localClientId;
	}
	
	
	/**
	 * creates a ProcessInstanceProxy for the process instance of the given work item
	 * 
	 * @param widStruct
	 *            the work item whose process instance is wrapped
	 * @param userAgent
	 *            the UserAgentProxy used by the ProcessInstanceProxy
	 * @param context
	 *            the client context
	 * @return the ProcessInstanceProxy object that was created
	 * @exception WFServerException
	 *                throwed when the Server encounters a problem
	 */
	public synchronized ProcessInstanceProxy getProcessInstanceFromWIDStruct(WorkItemDetailStruct widStruct, UserAgentProxy userAgent, String context) throws WFServerException {
		try
		{
			// Uses the userAgent argument rather than this proxy and has no retry loop. Any
			// failure becomes WFServerException 18812, which is logged before it is thrown.
			return ProcessInstanceProxy.getProcInstProxy(widStruct.processInstanceId, userAgent, context);
		}

		catch (Exception e)
		{
			WFServerException sof = new WFServerException(18812, e);
			Log.println(0, "ModelConnector.getProcessInstanceFromWIDStruct: " + sof);
			throw sof;
		}
	}
	
	/**
	 * to get the Array of TimerStatusAtt 
	 * @param procInst
	 * @param procInstStruct
	 * @param userAgentProxy
	 * @param procInstId
	 * @param activityInstanceId
	 * @param clientContext
	 * @return
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public TimerStatusAtt[] getActivityTimers(ProcessInstanceProxy procInst, ProcessInstanceStruct procInstStruct, UserAgentProxy userAgentProxy, long procInstId, long activityInstanceId, String clientContext) throws RemoteException,ServerOperationFailed{
		
			// Delegates to the given proxy's piGetActivityTimers; when that proxy is a
			// UserAgentProxyImpl, its retry loop applies.
			return userAgentProxy.piGetActivityTimers(procInstId, activityInstanceId, clientContext);
	}
	
	/**
	 * to get the Array of TimerStatusAtt 
	 * @param procInst
	 * @param procInstStruct
	 * @param userAgentProxy
	 * @param procInstId
	 * @param clientContext
	 * @return
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public TimerStatusAtt[] getProcessTimers(ProcessInstanceProxy procInst, ProcessInstanceStruct procInstStruct, UserAgentProxy userAgentProxy, long procInstId, String clientContext) throws RemoteException,ServerOperationFailed{
		// Delegates to the given proxy's piGetProcessTimers in the same way.
		return userAgentProxy.piGetProcessTimers(procInstId, clientContext);
	}
	
	/**
	 * to delete a process timer object
	 * @param procInst
	 * @param procEditStruct
	 * @param procDefProxy
	 * @param processInstTimerList
	 * @param userAgentProxy
	 * @param procInstId
	 * @param timerDefinitionId
	 * @param clientContext
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized void deleteProcessTimer(ProcessInstanceProxy procInst, ProcessEditStruct procEditStruct, ProcessDefinitionProxy procDefProxy, Vector processInstTimerList ,UserAgentProxy userAgentProxy, long procInstId, long timerDefinitionId, String clientContext)throws RemoteException,ServerOperationFailed{
		// The outer catch also catches the ServerOperationFailed rethrown by the inner one. A
		// failed definition delete is therefore logged twice and reaches the caller as
		// ServerOperationFailed 10433 wrapping the original.
		try{
			
			try
			{
				// The definition is deleted first; if this throws, no timer instance is recorded
				// and the flag stays unchanged.
				procDefProxy.deleteProcessTimerDefinition(timerDefinitionId,clientContext);
				
			}
			catch (ServerOperationFailed sof)
			{
				Log.println(0, "ModelConnector.deleteProcessTimer: " + sof);
				throw sof;
			}
			
			// remember the timer instance that belongs to the deleted definition
			for(int i=0; i< procEditStruct.procInstStruct.timers.length; i++){
				TimerInstanceStruct timer = procEditStruct.procInstStruct.timers[i];
				if(timerDefinitionId == timer.timerDefinitionId) {
					// Only the first timer instance with a matching definition id is added to the
					// caller's list; break stops the search there.
					processInstTimerList.addElement(new Long(timer.timerInstanceId));
					break;
				}			
			}	
			
			// Set whether or not a matching timer instance was found, so the edit struct is always
			// marked as changed after a successful definition delete.
			procEditStruct.processStructureModified = true;
		} catch(Exception ex){
			ServerOperationFailed sof = new ServerOperationFailed(10433,ex);
			Log.println(0, "ModelConnector.deleteProcessTimer: " + sof);
			throw sof;
		}
	}	
	
	/**
	 * to delete the activity timer instance
	 * @param procInst
	 * @param procEditStruct
	 * @param procDefProxy
	 * @param activityInstTimerList
	 * @param userAgentProxy
	 * @param procInstId
	 * @param activityDefinitionId
	 * @param timerDefinitionId
	 * @param clientContext
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized void deleteActivityTimer(ProcessInstanceProxy procInst, ProcessEditStruct procEditStruct, ProcessDefinitionProxy procDefProxy, Vector activityInstTimerList ,UserAgentProxy userAgentProxy,
								long procInstId, long activityDefinitionId, long timerDefinitionId, String clientContext)throws RemoteException,ServerOperationFailed{
		// The whole body runs inside one catch, so the 10015 error thrown below and any failure of
		// the remote delete both reach the caller as ServerOperationFailed 10452 wrapping the
		// original.
		try{
			boolean actInstFound = false;		
			
			//check whether supplied activityId is actually a part of this procDef
			int len = procEditStruct.procInstStruct.activities.length;

			// Scans the instance's activities for one whose definition id matches; the scan stops
			// at the first hit.
			for(int i = 0 ; i < len; i++){
				if(activityDefinitionId == procEditStruct.procInstStruct.activities[i].getActivityDefinitionId()){
					actInstFound = true;
					break;
				}
			}

			if(!actInstFound){
				// Parameter 0 of the error carries the activity definition id as text, for example
				// "42" for id 42.
				ServerOperationFailed sof = new ServerOperationFailed(10015);
				sof.setParam(0,Long.toString(activityDefinitionId));
				throw sof;
			}

			// The timer definition is deleted only after the activity check has passed.
			procDefProxy.deleteActivityTimerDefinition(activityDefinitionId,timerDefinitionId,clientContext);

			int timerLen = procEditStruct.procInstStruct.timers.length;
			// As in deleteProcessTimer, only the first timer instance with a matching definition
			// id is recorded.
			for(int i = 0; i < timerLen; i++){
				TimerInstanceStruct timer = procEditStruct.procInstStruct.timers[i];
				if(timerDefinitionId == timer.timerDefinitionId) {
					activityInstTimerList.addElement(new Long(timer.timerInstanceId));
					break;
				}
			}
			procEditStruct.processStructureModified = true;
		} catch(Exception ex){
			ServerOperationFailed sof = new ServerOperationFailed(10452,ex);
			Log.println(0, "ModelConnector.deleteActivityTimerDefinition: " + sof);
			throw sof;
		}
	}

	/**
	 * to delete the process timer instance
	 * @param procEditStruct
	 * @param procInstTimerList
	 * @param userAgentProxy
	 * @param procInstId
	 * @param timerId
	 * @param clientContext
	 * @throws RemoteException
	 * @throws ServerOperationFailed
	 */
	public synchronized void deleteProcessTimerInstance(ProcessEditStruct procEditStruct, Vector procInstTimerList, UserAgentProxy  userAgentProxy ,long procInstId, long timerId, String clientContext)throws RemoteException,ServerOperationFailed{
		// No remote call is made here: the id is only appended to the caller's list, boxed as a
		// Long, and the edit struct is flagged as modified.
		procInstTimerList.addElement(new Long(timerId));
		procEditStruct.processStructureModified = true;
	}

	/**
	 * converts a byte array to a NameValueSet.
	 * @param byteArray
	 * @return
	 * @throws ServerOperationFailed
	 */
	public NameValueSet convertFromByteArrayOrXML(byte[] byteArray) throws ServerOperationFailed
	{
		try
		{
			// Delegates to NameValueSet.convertFromByteArray. Any failure, including one caused by
			// malformed bytes, becomes ServerOperationFailed 10017 and is logged.
			return NameValueSet.convertFromByteArray(byteArray);
		}
		catch (Exception pde)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10017, pde);
			Log.println(0, "ModelConnector.convertFromByteArrayOrXML: " + sof);
			throw sof;
		}
	}
	
	/**
	 * converts a NameValueSet to a byte array.
	 * @param nameValueSet
	 * @return
	 * @throws ServerOperationFailed
	 */
	public byte[] convertToByteArrayOrXML(NameValueSet nameValueSet) throws ServerOperationFailed
	{
		try
		{
			// Delegates to NameValueSet.convertToByteArray and uses the same 10017 error for any
			// failure as the reverse conversion.
			return NameValueSet.convertToByteArray(nameValueSet);
		}
		catch (Exception pde)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10017, pde);
			Log.println(0, "ModelConnector.convertToByteArrayOrXML: " + sof);
			throw sof;
		}
	}
	
}
