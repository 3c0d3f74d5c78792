package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.intf.DashboardKPI;

import java.util.Hashtable;

/**
 * The dashboard over the database. The figures and KPI definitions come with the dashboard
 * issue; until then every call fails with 10066.
 */
public class DashboardKPIImpl implements DashboardKPI
{
	public DashboardKPIImpl(DbServiceSR dbService)
	{
	}

	private static ServerOperationFailed notImplemented(String method)
	{
		return new ServerOperationFailed(10066, "DashboardKPI." + method);
	}

	public long getActivityWaitTime(long actDefId) throws ServerOperationFailed
	{
		throw notImplemented("getActivityWaitTime");
	}

	public long getNoOfActivitiesWaiting(long actDefId) throws ServerOperationFailed
	{
		throw notImplemented("getNoOfActivitiesWaiting");
	}

	public long getActivityCycleTime(long actDefId) throws ServerOperationFailed
	{
		throw notImplemented("getActivityCycleTime");
	}

	public long getProcessWaitTime(long procDefId) throws ServerOperationFailed
	{
		throw notImplemented("getProcessWaitTime");
	}

	public long getNoOfProcessesWaiting(long procDefId) throws ServerOperationFailed
	{
		throw notImplemented("getNoOfProcessesWaiting");
	}

	public long getProcessCycleTime(long procDefId) throws ServerOperationFailed
	{
		throw notImplemented("getProcessCycleTime");
	}

	public long getAvgTimeAllActivity() throws ServerOperationFailed
	{
		throw notImplemented("getAvgTimeAllActivity");
	}

	public long getAvgTimeAllProcesses() throws ServerOperationFailed
	{
		throw notImplemented("getAvgTimeAllProcesses");
	}

	public long getAllProcessesWaiting() throws ServerOperationFailed
	{
		throw notImplemented("getAllProcessesWaiting");
	}

	public Hashtable getAllTemplates() throws ServerOperationFailed
	{
		throw notImplemented("getAllTemplates");
	}

	public Hashtable getAllActivities(long procDefId) throws ServerOperationFailed
	{
		throw notImplemented("getAllActivities");
	}

	public void addKPI(KPIDefinitionStruct kpiDefStruct) throws ServerOperationFailed
	{
		throw notImplemented("addKPI");
	}

	public KPIDefinitionStruct[] getKPIThresholdDefs() throws ServerOperationFailed
	{
		throw notImplemented("getKPIThresholdDefs");
	}

	public void updateKPIDef(KPIDefinitionStruct kpiDefStruct) throws ServerOperationFailed
	{
		throw notImplemented("updateKPIDef");
	}

	public void deleteKPIDef(long kpiId) throws ServerOperationFailed
	{
		throw notImplemented("deleteKPIDef");
	}

	public long getKPIValue(long kpiId) throws ServerOperationFailed
	{
		throw notImplemented("getKPIValue");
	}
}
