package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;

import java.util.Hashtable;

/**
 * The dashboard figures (times in milliseconds) and the KPI definitions.
 */
public interface DashboardKPI
{
	long getActivityWaitTime(long actDefId) throws ServerOperationFailed;

	/**
	 * A count, not a time, although it shares the long return of the time figures.
	 */
	long getNoOfActivitiesWaiting(long actDefId) throws ServerOperationFailed;

	long getActivityCycleTime(long actDefId) throws ServerOperationFailed;

	long getProcessWaitTime(long procDefId) throws ServerOperationFailed;

	long getNoOfProcessesWaiting(long procDefId) throws ServerOperationFailed;

	long getProcessCycleTime(long procDefId) throws ServerOperationFailed;

	long getAvgTimeAllActivity() throws ServerOperationFailed;

	long getAvgTimeAllProcesses() throws ServerOperationFailed;

	long getAllProcessesWaiting() throws ServerOperationFailed;

	/**
	 * The key and value types of the Hashtable are not fixed by this interface.
	 */
	Hashtable getAllTemplates() throws ServerOperationFailed;

	Hashtable getAllActivities(long procDefId) throws ServerOperationFailed;

	void addKPI(KPIDefinitionStruct kpiDefStruct) throws ServerOperationFailed;

	KPIDefinitionStruct[] getKPIThresholdDefs() throws ServerOperationFailed;

	void updateKPIDef(KPIDefinitionStruct kpiDefStruct) throws ServerOperationFailed;

	void deleteKPIDef(long kpiId) throws ServerOperationFailed;

	/**
	 * Takes the id of a KPI definition, the same id that deleteKPIDef takes.
	 */
	long getKPIValue(long kpiId) throws ServerOperationFailed;
}
