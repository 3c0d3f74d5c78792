package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.model.workflow.Dashboard;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * The dashboard figures (wait and cycle times, KPIs) as reached through the user agent of one
 * session.
 */
public class DashboardImpl implements Dashboard
{
	/**
	 * Every figure is asked of the server on each call and nothing is cached; remote failures
	 * reach the caller unchanged.
	 */
	private UserAgentProxy _userAgent;

	/**
	 * The session's user agent; every dashboard call goes through it.
	 */
	DashboardImpl(UserAgentProxy userAgent)
	{
		_userAgent = userAgent;
	}

	public long getActivityWaitTime(long actDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getActivityWaitTime(actDefId);
	}

	public long getNoOfActivitiesWaiting(long actDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getNoOfActivitiesWaiting(actDefId);
	}

	public long getActivityCycleTime(long actDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getActivityCycleTime(actDefId);
	}

	public long getProcessWaitTime(long procDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getProcessWaitTime(procDefId);
	}

	public long getNoOfProcessesWaiting(long procDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getNoOfProcessesWaiting(procDefId);
	}

	public long getProcessCycleTime(long procDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getProcessCycleTime(procDefId);
	}

	public long getAvgTimeAllActivity() throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getAvgTimeAllActivity();
	}

	public long getAvgTimeAllProcesses() throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getAvgTimeAllProcesses();
	}

	public long getAllProcessesWaiting() throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getAllProcessesWaiting();
	}

	public Hashtable getAllTemplates() throws RemoteException, ServerOperationFailed
	{
		// The tables are returned as the user agent gives them.
		return _userAgent.getAllTemplates();
	}

	public Hashtable getAllActivities(long procDefId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getAllActivities(procDefId);
	}

	/**
	 * KPI definitions change on the server at once; there is no local copy to refresh.
	 */
	public void addKPI(KPIDefinitionStruct kpiDefStruct) throws RemoteException, ServerOperationFailed
	{
		_userAgent.addKPI(kpiDefStruct);
	}

	public KPIDefinitionStruct[] getKPIThresholdDefs() throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getKPIThresholdDefs();
	}

	public void updateKPIDef(KPIDefinitionStruct kpiDefStruct) throws RemoteException, ServerOperationFailed
	{
		_userAgent.updateKPIDef(kpiDefStruct);
	}

	public void deleteKPIDef(long kpiId) throws RemoteException, ServerOperationFailed
	{
		_userAgent.deleteKPIDef(kpiId);
	}

	public long getKPIValue(long kpiId) throws RemoteException, ServerOperationFailed
	{
		return _userAgent.getKPIValue(kpiId);
	}
}
