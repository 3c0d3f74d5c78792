package com.belnonex.iflow.dbadapteree.intf;

import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.SearchStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;

import javax.ejb.EJBLocalObject;

/**
 * Local view of the database service bean: every read and write of the workflow tables.
 * Each call runs in the caller's transaction. A missing row gives null (struct) or an empty
 * array, unless a method says otherwise.
 */
public interface DbServiceSR extends EJBLocalObject {

  // ---- ids -------------------------------------------------------------------------------------

  /** @return the next id of that object kind */
  long getNextObjectId(DbObjectTypeEnum type) throws DbOperationFailed;

  /**
   * Reserves count ids of one kind (null: the KPI ids).
   * @return the first id of the block; the block is [first, first + count)
   */
  long reserveObjectIds(DbObjectTypeEnum type, int count) throws DbOperationFailed;

  // ---- plans -----------------------------------------------------------------------------------

  /** Writes the plan with its activities, arrows, timers, triggers, data set and custom fields (ids set by the caller). */
  void createProcessDefinition(ProcessDefinitionStruct pds) throws DbOperationFailed;

  /** Rewrites the plan and all its parts. */
  void updateProcessDefinition(ProcessDefinitionStruct pds) throws DbOperationFailed;

  void deleteProcessDefinition(long pdId) throws DbOperationFailed;

  /** @return the plan with all its parts, null if absent */
  ProcessDefinitionStruct getProcessDefinition(long pdId) throws DbOperationFailed;

  /**
   * Finds the plan by name and version, e.g. 2 and 1 for version 2.1.
   */
  ProcessDefinitionStruct getProcessDefinitionForVersion(String label, int majorVersion, int minorVersion)
      throws DbOperationFailed;

  long[] getAllProcessDefinitionIds() throws DbOperationFailed;

  ActivityDefinitionStruct getActivityDefinition(long adId) throws DbOperationFailed;

  ActivityTimerDefinitionStruct getActivityTimerDefinition(long timerDefinitionId) throws DbOperationFailed;

  /**
   * Keyed by the plan id, not by a data set id.
   */
  DataSetDefinitionStruct getProcessDataSetDefinition(long pdId) throws DbOperationFailed;

  /** @return the triggers of that name, of all plans and their activities */
  TriggerDefinitionStruct[] getTriggerDefinitions(String label) throws DbOperationFailed;

  void updateTriggerState(long triggerId, int state) throws DbOperationFailed;

  // ---- plan versions ---------------------------------------------------------------------------

  /** Locks the version row of the plan name for this transaction. @return its latest major version, -1 if none */
  int getPDMajorVersionWithLock(String label) throws DbOperationFailed;

  /** @return the version row; for an unknown name a struct with latest version 0.0 and ids -1 */
  ProcessDefinitionVersionStruct getProcessDefinitionVersionStruct(String label) throws DbOperationFailed;

  /** Writes (inserts or replaces) the version row of the plan name. */
  void createProcessDefinitionVersion(ProcessDefinitionVersionStruct pdvs, String label) throws DbOperationFailed;

  /** @return the versions of the plan name, without the copies that instances made of them */
  ProcDefVersionHistoryStruct[] getProcDefVersionHistory(String label) throws DbOperationFailed;

  // ---- process instances -----------------------------------------------------------------------

  /** Writes the instance with its activity and arrow instances, timers, data set, UDA values and owners. */
  void createProcessInstance(ProcessInstanceStruct pis) throws DbOperationFailed;

  /** @return the instance with all its parts (not its history), null if absent */
  ProcessInstanceStruct getProcessInstanceStruct(long piId) throws DbOperationFailed;

  /** Rewrites the instance (state, times, activities, arrows, timers, data, owners). */
  void updateProcessInstance(ProcessInstanceStruct pis) throws DbOperationFailed;

  /** Deletes the instance with its work items, history and timer instances. */
  void deleteProcessInstance(long piId) throws DbOperationFailed;

  /**
   * Every instance of the plan, whatever its state.
   */
  long[] getProcInstIdsForProcDef(long pdId) throws DbOperationFailed;

  /**
   * Only the instances whose state is one of states.
   */
  long[] getProcInstIdsForProcDef(long pdId, int[] states) throws DbOperationFailed;

  /** @return the number of instances of the plan that are not closed, completed or aborted */
  int getActiveProcessCount(long pdId) throws DbOperationFailed;

  long[] getClosedProcessInstanceIds(long pdId) throws DbOperationFailed;

  /** Sets the state of one row: a process or activity instance. */
  void updatePFState(DbObjectTypeEnum type, long id, int state) throws DbOperationFailed;

  /** Sets isHandled of one row: a history event or timer instance. */
  void updatePFisHandled(DbObjectTypeEnum type, long id, int isHandled) throws DbOperationFailed;

  /**
   * As updatePFState, type selects which kind of row id names.
   */
  void updatePFSubProcId(DbObjectTypeEnum type, long id, long subProcessInstanceId) throws DbOperationFailed;

  /**
   * As updatePFState, type selects which kind of row id names.
   */
  void updatePFSubProcURI(DbObjectTypeEnum type, long id, String subProcessInstanceURI) throws DbOperationFailed;

  /**
   * As updatePFState, type selects which kind of row id names.
   */
  void updatePFClosedTime(DbObjectTypeEnum type, long id, long closedTime) throws DbOperationFailed;

  /** Sets the data set value of a process instance (ProcessDataSet) or activity instance. */
  void updateBAFDataSetValue(DbObjectTypeEnum type, long id, byte[] value) throws DbOperationFailed;

  /**
   * As updateBAFDataSetValue, type selects a process or activity instance row.
   */
  void updateBAFPrivateData(DbObjectTypeEnum type, long id, byte[] privateData) throws DbOperationFailed;

  // ---- work items ------------------------------------------------------------------------------

  /** Writes one row per id and responsible, the other columns taken from the template. */
  void createWorkItem(WorkItemStruct template, String[] workItemIds, String[] responsibles) throws DbOperationFailed;

  /**
   * Single-row form of the batch createWorkItem above.
   */
  WorkItemStruct createWorkItem(WorkItemStruct wi) throws DbOperationFailed;

  /**
   * Finds the item by activity instance and responsible; getWorkItemWIId finds it by its own id.
   */
  WorkItemStruct getWorkItem(long aiId, String responsible) throws DbOperationFailed;

  WorkItemStruct getWorkItemWIId(long wiId) throws DbOperationFailed;

  /**
   * All work items of the activity instance, one per responsible.
   */
  WorkItemStruct[] getActivityWorkItems(long aiId) throws DbOperationFailed;

  /** @return the ids of the work items of the activity instance of this work item, in the order of getActivityResponsibles */
  long[] getActivityWorkItemIds(long wiId) throws DbOperationFailed;

  /** @return the state of the work item, -1 if absent */
  int getWorkItemState(long wiId) throws DbOperationFailed;

  /** @return the responsibles of the activity instance's work items, ordered by work item id */
  String[] getActivityResponsibles(long aiId) throws DbOperationFailed;

  void updateWorkItem(WorkItemStruct wi) throws DbOperationFailed;

  /**
   * Sets one work item; setActivityWIStates sets all of an activity instance.
   */
  void setWorkItemState(long wiId, int state) throws DbOperationFailed;

  /** Sets the state of the activity instance's work items that are in fromState (-1: all). */
  void setActivityWIStates(long aiId, int fromState, int toState) throws DbOperationFailed;

  /**
   * Keyed like getWorkItem: activity instance and responsible.
   */
  void deleteWorkItem(long aiId, String responsible) throws DbOperationFailed;

  /**
   * Deletes every work item of the activity instance, whatever its state.
   */
  void deleteActivityWorkItems(long aiId) throws DbOperationFailed;

  // ---- history and timers ----------------------------------------------------------------------

  void createHistory(HistoryStruct hs) throws DbOperationFailed;

  HistoryStruct getHistory(long historyId) throws DbOperationFailed;

  /** @return the history of the instance in the order it was recorded */
  HistoryStruct[] getProcessHistory(long piId) throws DbOperationFailed;

  /**
   * Writes a timer instance of the server of that name; an activity's timer (producerType
   * ActivityType) is filed under the activity instance producerId.
   */
  void createTimerInstance(TimerInstanceStruct tis, String serverName) throws DbOperationFailed;

  TimerInstanceStruct getTimerInstance(long timerInstanceId) throws DbOperationFailed;

  /**
   * Finds the timers that createTimerInstance filed under this activity instance id.
   */
  TimerInstanceStruct[] getTimerInstanceForActInst(long aiId) throws DbOperationFailed;

  /** Hands the unhandled enactment events of a failed server to another one. */
  void updateUnhandledEnactEvents(String failedServer, String newServer) throws DbOperationFailed;

  /**
   * As updateUnhandledEnactEvents, for timer events; servers are named as in createTimerInstance.
   */
  void updateUnhandledTimerEvents(String failedServer, String newServer) throws DbOperationFailed;

  // ---- lists -----------------------------------------------------------------------------------

  /**
   * Reads rows of a table or view. The criteria are SQL text, joined with AND.
   * @param startKey -1: no start key; else only rows whose first projected column is at least startKey
   * @param maxRows -1: no limit
   */
  IteratorSet getIteratorValues(String dbObjects, String[] project, long startKey, int maxRows,
      OrderByStruct[] orderBy, CriteriaStruct[] where) throws DbOperationFailed;

  /** As getIteratorValues, going backwards: rows whose first projected column is at most endKey, in reverse order. */
  IteratorSet getIteratorValuesDescending(String dbObjects, String[] project, long endKey, int maxRows,
      OrderByStruct[] orderBy, CriteriaStruct[] where) throws DbOperationFailed;

  /**
   * Takes the same table or view and SQL criteria text as getIteratorValues.
   */
  int estimateCount(String dbObjects, CriteriaStruct[] where) throws DbOperationFailed;

  /** @return rows [group value, row count] of the order-by field, in its order */
  IteratorSet getGroupCounts(String dbObjects, CriteriaStruct[] where, OrderByStruct groupBy) throws DbOperationFailed;

  /** @return the SQL literal of a time (milliseconds) as the time columns hold it */
  String getDateForDb(long millis) throws DbOperationFailed;

  // ---- UDA columns -----------------------------------------------------------------------------

  /** @return the optimized UDAs: name = UDA name, value = its column of ProcessDataSet, type = its data type */
  NameValueStruct[] getAllUdaNameMapping() throws DbOperationFailed;

  /** Gives the optimized column of oldName (or a free one when oldName is null) to newName. */
  void replaceOptimizedUDA(String newName, String oldName, int type) throws DbOperationFailed;

  // ---- archive ---------------------------------------------------------------------------------

  void createArchivedProcessDefinition(ArchivedProcessDefinitionStruct apds) throws DbOperationFailed;

  ArchivedProcessDefinitionStruct getArchivedProcessDefinition(long id) throws DbOperationFailed;

  void createArchivedProcessInstance(ArchivedProcessInstanceStruct apis) throws DbOperationFailed;

  ArchivedProcessInstanceStruct getArchivedProcessInstance(long id) throws DbOperationFailed;

  // ---- locks and saved searches ----------------------------------------------------------------

  /** @return the number of edit locks of the client that were removed */
  int deleteUserElementLocks(long clientId) throws DbOperationFailed;

  /** @return the client holding the edit lock of the element, -1 if it is not locked */
  long getElementLockOwner(DbObjectTypeEnum type, long elementId) throws DbOperationFailed;

  /** Locks the element for the client; fails when it is locked already. */
  void createElementLock(DbObjectTypeEnum type, long elementId, long clientId) throws DbOperationFailed;

  /** Removes the edit lock of the element, whoever holds it. @return 1 if there was one, else 0 */
  int deleteElementLock(DbObjectTypeEnum type, long elementId) throws DbOperationFailed;

  /**
   * A search is keyed by user, query name and query type.
   */
  void createSearch(SearchStruct search) throws DbOperationFailed;

  void updateSearch(SearchStruct search) throws DbOperationFailed;

  void deleteSearch(String userId, String queryName, String queryType) throws DbOperationFailed;

  /**
   * Keyed by user, query name and query type; null if none is stored.
   */
  SearchStruct getSearch(String userId, String queryName, String queryType) throws DbOperationFailed;

  /**
   * All searches of the user for one query type.
   */
  SearchStruct[] getAllSearchs(String userId, String queryType) throws DbOperationFailed;

  /**
   * The user's default search of that query type.
   */
  SearchStruct getDefaultSearchQuery(String userId, String queryType) throws DbOperationFailed;

  // ---- dashboard KPIs --------------------------------------------------------------------------

  /** Writes the KPI with its thresholds and their responses (ids set by the caller). */
  void createKPIDefinition(KPIDefinitionStruct kpi) throws DbOperationFailed;

  /** @return every KPI with its thresholds and responses, in the order of their ids */
  KPIDefinitionStruct[] getKPIDefinitions() throws DbOperationFailed;

  /** Deletes the KPI with its thresholds and responses. @return false when there was none */
  boolean deleteKPIDefinition(long kpiId) throws DbOperationFailed;
}
