package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * The process and activity figures of the server (times in milliseconds), and the KPI
 * definitions.
 */
public interface Dashboard {

  /**
   * The per-activity figures take an activity definition id, such as a key of getAllActivities;
   * the per-process ones take a plan id, such as a key of getAllTemplates.
   */
  long getActivityWaitTime(long actDefId) throws RemoteException, ServerOperationFailed;

  long getNoOfActivitiesWaiting(long actDefId) throws RemoteException, ServerOperationFailed;

  long getActivityCycleTime(long actDefId) throws RemoteException, ServerOperationFailed;

  long getProcessWaitTime(long procDefId) throws RemoteException, ServerOperationFailed;

  long getNoOfProcessesWaiting(long procDefId) throws RemoteException, ServerOperationFailed;

  long getProcessCycleTime(long procDefId) throws RemoteException, ServerOperationFailed;

  long getAvgTimeAllActivity() throws RemoteException, ServerOperationFailed;

  long getAvgTimeAllProcesses() throws RemoteException, ServerOperationFailed;

  long getAllProcessesWaiting() throws RemoteException, ServerOperationFailed;

  /** Plan id (Long) to plan name, of every plan. */
  Hashtable getAllTemplates() throws RemoteException, ServerOperationFailed;

  /** Activity definition id (Long) to activity name, of the plan's activities. */
  Hashtable getAllActivities(long procDefId) throws RemoteException, ServerOperationFailed;

  void addKPI(KPIDefinitionStruct kpiDefStruct) throws RemoteException, ServerOperationFailed;

  KPIDefinitionStruct[] getKPIThresholdDefs() throws RemoteException, ServerOperationFailed;

  void updateKPIDef(KPIDefinitionStruct kpiDefStruct) throws RemoteException, ServerOperationFailed;

  void deleteKPIDef(long kpiId) throws RemoteException, ServerOperationFailed;

  long getKPIValue(long kpiId) throws RemoteException, ServerOperationFailed;
}
