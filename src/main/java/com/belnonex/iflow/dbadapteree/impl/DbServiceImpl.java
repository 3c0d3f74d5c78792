package com.belnonex.iflow.dbadapteree.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIResponseStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIThresholdStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.SearchStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.server.impl.common.NameValueSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The database service bean (stateless, local view DbServiceSR) over JDBC. Each method takes a
 * connection from the container's DataSource (resource-ref jdbc/iflowDB) and closes it when done;
 * inside a transaction the container shares one connection, so the work commits or rolls back with
 * the caller's transaction. Values go in as statement parameters; the criteria that callers build
 * as SQL text go into WHERE as they are, each in parentheses, joined with AND.
 */
public class DbServiceImpl implements SessionBean {

  private static final String DATA_SOURCE = "java:comp/env/jdbc/iflowDB";

  /** Process instance states that count as finished: closed, completed, aborted. */
  private static final String FINISHED_STATES = "(8, 9, 11)";

  /** Optimized UDA columns of ProcessDataSet per kind (see columnPrefix), numbered 1 to this. */
  private static final int UDA_COLUMNS_PER_KIND = 5;

  /**
   * Static, so it is shared by every bean instance loaded with this class. Id blocks drawn by
   * concurrent callers in this server do not interleave.
   */
  private static final Object ID_LOCK = new Object();

  private static final String PD_COLUMNS = "processDefinitionId, label, title, description, owner, state, "
      + "sequenceId, majorVersion, minorVersion, creationTime, parentVersion, versionComment, initScript, "
      + "commitScript, initJavaActionSet, commitJavaActionSet, dataSet, customFields";
  private static final String AD_COLUMNS = "activityDefinitionId, processDefinitionId, seqNo, activityTypeId, "
      + "subProcessDefinitionId, label, description, customNodeType, role, bodyScript, epilogueScript, roleScript, "
      + "bodyJavaActionSet, epilogueJavaActionSet, roleJavaActionSet, subProcessDefinitionName, "
      + "subProcessDefinitionURI, inTxn, posX, posY, privateData, formPath, dataSet";
  private static final String PI_COLUMNS = "processInstanceId, processDefinitionId, parentId, createdTime, "
      + "closedTime, flags, state, priority, sequenceId, initiator, label, title, description, owners, "
      + "parentProcessURI, attachments, customFields";
  private static final String AI_COLUMNS = "activityInstanceId, activityDefinitionId, processInstanceId, seqNo, "
      + "activityLabel, typeId, state, flags, inTxn, subProcessInstanceId, subProcessInstanceURI, "
      + "dueDateExpirationTime, attachments, privateData, dataSetId, dataSetValue, customFields";
  private static final String WI_SELECT = "SELECT wi.workItemId, wi.activityInstanceId, wi.processInstanceId, "
      + "wi.createdTime, wi.state, wi.priority, wi.responsible, wi.label, wi.choice, pi.label, pi.title, "
      + "pd.label, pd.title FROM WorkItem wi LEFT JOIN ProcessInstance pi ON pi.processInstanceId = "
      + "wi.processInstanceId LEFT JOIN ProcessDefinition pd ON pd.processDefinitionId = pi.processDefinitionId ";
  private static final String HISTORY_COLUMNS = "historyId, processInstanceId, createdTime, eventType, eventCode, "
      + "responsible, producerType, producerId, consumerType, consumerId, isHandled, serverName, eventData";
  private static final String TIMER_COLUMNS = "timerInstanceId, processInstanceId, timerDefinitionId, timerTypeId, "
      + "realTimeInMillis, deltaTimeInMillis, createdTime, eventType, eventCode, responsible, producerType, "
      + "producerId, consumerType, consumerId, isHandled";

  private final DebugLog dLog = new DebugLog("DbServiceImpl");

  /** Set from the bean's environment; a test in this package hands in its own. */
  DataSource dataSource;

  // ---- EJB life cycle ------------------------------------------------------------------------

  public void setSessionContext(SessionContext ctx) throws EJBException {
    // A missing data source fails the bean when it is set up, so no method runs with a null
    // DataSource.
    try {
      dataSource = (DataSource) new InitialContext().lookup(DATA_SOURCE);
    } catch (NamingException e) {
      dLog.prn(0, "setSessionContext: no DataSource " + DATA_SOURCE, e);
      throw new EJBException(e);
    }
  }

  public void ejbCreate() {
  }

  public void ejbRemove() {
  }

  public void ejbActivate() {
  }

  public void ejbPassivate() {
  }

  // ---- ids -----------------------------------------------------------------------------------

  public long getNextObjectId(DbObjectTypeEnum type) throws DbOperationFailed {
    // A block of one; the returned id is the whole block.
    return reserveObjectIds(type, 1);
  }

  /**
   * The ids come from one sequence, which is outside transactions: a rolled-back caller leaves a
   * gap, never a reused id. The lock keeps each block contiguous within this server.
   */
  public long reserveObjectIds(DbObjectTypeEnum type, int count) throws DbOperationFailed {
    // A count of 0 or less is refused before a connection is taken.
    if (count < 1) {
      throw new DbOperationFailed(ErrorMessage.DATABASE_ALLOCATE_ID_RANGE_FAILED, type + " count " + count);
    }
    return run(ErrorMessage.DATABASE_ALLOCATE_ID_RANGE_FAILED, "reserveObjectIds " + type, c -> {
      synchronized (ID_LOCK) {
        // SEQUENCE_ARRAY(1, count, 1) gives count rows, so one statement draws count sequence
        // values.
        List<Long> ids = queryList(c, "SELECT NEXT VALUE FOR ObjectIdSeq FROM UNNEST(SEQUENCE_ARRAY(1, ?, 1))",
            rs -> rs.getLong(1), count);
        long first = ids.get(0);
        // The block is accepted only when count values came back and the last is first + count -
        // 1. For example, count 3 starting at 100 must end at 102.
        if (ids.size() != count || ids.get(count - 1) != first + count - 1) {
          throw new DbOperationFailed(ErrorMessage.DATABASE_ALLOCATE_ID_RANGE_FAILED, "ids not contiguous from " + first);
        }
        // The caller owns first to first + count - 1.
        return first;
      }
    });
  }

  // ---- plans ---------------------------------------------------------------------------------

  public void createProcessDefinition(ProcessDefinitionStruct pds) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createProcessDefinition " + pds.processDefinitionId, c -> {
      // 18 marks for the 18 columns of PD_COLUMNS, bound in the order pdValues gives them.
      update(c, "INSERT INTO ProcessDefinition (" + PD_COLUMNS + ") VALUES (" + marks(18) + ")", pdValues(pds));
      // The parts are written after the plan row, and each takes the plan's id, not its own
      // processDefinitionId field.
      insertDefinitionParts(c, pds);
      // Only an existing version record is refreshed; the first record is written by
      // createProcessDefinitionVersion.
      updateVersionRecord(c, pds.label);
      return null;
    });
  }

  public void updateProcessDefinition(ProcessDefinitionStruct pds) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateProcessDefinition " + pds.processDefinitionId, c -> {
      // pdValues starts with the id. The SET list takes the other 17 values, and the id moves to
      // the end for WHERE: 18 parameters in all.
      Object[] values = pdValues(pds);
      Object[] args = new Object[values.length];
      System.arraycopy(values, 1, args, 0, values.length - 1);
      args[values.length - 1] = pds.processDefinitionId;
      // An unknown id fails here, before any part is deleted.
      expectRows(update(c, "UPDATE ProcessDefinition SET label = ?, title = ?, description = ?, owner = ?, "
          + "state = ?, sequenceId = ?, majorVersion = ?, minorVersion = ?, creationTime = ?, parentVersion = ?, "
          + "versionComment = ?, initScript = ?, commitScript = ?, initJavaActionSet = ?, commitJavaActionSet = ?, "
          + "dataSet = ?, customFields = ? WHERE processDefinitionId = ?", args), "process definition", pds.processDefinitionId);
      // The parts are replaced wholesale: every activity, timer, arrow and trigger row of the plan
      // is deleted and written again from the struct.
      deleteDefinitionParts(c, pds.processDefinitionId);
      insertDefinitionParts(c, pds);
      updateVersionRecord(c, pds.label);
      return null;
    });
  }

  public void deleteProcessDefinition(long pdId) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteProcessDefinition " + pdId, c -> {
      // The label is read first because the version record can only be found through it once the
      // row is gone.
      String label = queryOne(c, "SELECT label FROM ProcessDefinition WHERE processDefinitionId = ?",
          rs -> rs.getString(1), pdId);
      // Parts first, then the lock, then the plan row itself.
      deleteDefinitionParts(c, pdId);
      update(c, "DELETE FROM ElementLock WHERE elementType = ? AND elementId = ?",
          DbObjectTypeEnum.ProcessDefinition.value(), pdId);
      update(c, "DELETE FROM ProcessDefinition WHERE processDefinitionId = ?", pdId);
      // An unknown id has no label and leaves every version record alone.
      if (label != null) {
        updateVersionRecord(c, label);
      }
      return null;
    });
  }

  public ProcessDefinitionStruct getProcessDefinition(long pdId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcessDefinition " + pdId, c -> readDefinition(c, pdId));
  }

  public ProcessDefinitionStruct getProcessDefinitionForVersion(String label, int majorVersion, int minorVersion)
      throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcessDefinitionForVersion " + label, c -> {
      Long pdId = queryOne(c, "SELECT processDefinitionId FROM ProcessDefinition WHERE label = ? AND "
          + "majorVersion = ? AND minorVersion = ?", rs -> rs.getLong(1), label, majorVersion, minorVersion);
      // null when no definition has this label and version.
      return pdId == null ? null : readDefinition(c, pdId);
    });
  }

  public long[] getAllProcessDefinitionIds() throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getAllProcessDefinitionIds", c -> toLongs(queryList(c,
        "SELECT processDefinitionId FROM ProcessDefinition ORDER BY processDefinitionId", rs -> rs.getLong(1))));
  }

  public ActivityDefinitionStruct getActivityDefinition(long adId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getActivityDefinition " + adId, c -> {
      List<ActivityDefinitionStruct> list = readActivityDefinitions(c, "activityDefinitionId", adId);
      // null for an unknown id.
      return list.isEmpty() ? null : list.get(0);
    });
  }

  public ActivityTimerDefinitionStruct getActivityTimerDefinition(long timerDefinitionId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getActivityTimerDefinition " + timerDefinitionId, c -> {
      List<ActivityTimerDefinitionStruct> list = readActivityTimers(c, "timerDefinitionId", timerDefinitionId);
      return list.isEmpty() ? null : list.get(0);
    });
  }

  /** @return the data set definition of the plan (no elements when it has none), null for an unknown plan */
  public DataSetDefinitionStruct getProcessDataSetDefinition(long pdId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcessDataSetDefinition " + pdId, c -> {
      // A list rather than queryOne, so an unknown plan (no row) is told apart from a plan whose
      // dataSet column is NULL.
      List<byte[]> rows = queryList(c, "SELECT dataSet FROM ProcessDefinition WHERE processDefinitionId = ?",
          rs -> rs.getBytes(1), pdId);
      if (rows.isEmpty()) {
        return null;
      }
      DataSetDefinitionStruct dsd = (DataSetDefinitionStruct) fromBytes(rows.get(0));
      // A plan without a stored data set gets an empty one under its own id, so callers never see
      // null elements.
      if (dsd == null) {
        dsd = new DataSetDefinitionStruct();
        dsd.definitionId = pdId;
      }
      if (dsd.elements == null) {
        dsd.elements = new DataSetDefinitionElementStruct[0];
      }
      return dsd;
    });
  }

  public TriggerDefinitionStruct[] getTriggerDefinitions(String label) throws DbOperationFailed {
    // All plans of the label, ordered by plan and then by position. seqNo restarts for each
    // activity and for the plan's own triggers.
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getTriggerDefinitions " + label, c -> queryList(c,
        "SELECT id, processDefinitionId, activityDefinitionId, label, typeId, state, definition FROM TriggerDefinition "
        + "WHERE label = ? ORDER BY processDefinitionId, seqNo", rs -> {
          TriggerDefinitionStruct t = new TriggerDefinitionStruct();
          t.id = rs.getLong(1);
          t.processDefinitionId = rs.getLong(2);
          t.activityDefinitionId = rs.getLong(3);
          t.label = rs.getString(4);
          t.typeId = rs.getInt(5);
          t.state = rs.getInt(6);
          t.definition = rs.getString(7);
          return t;
        }, label).toArray(new TriggerDefinitionStruct[0]));
  }

  public void updateTriggerState(long triggerId, int state) throws DbOperationFailed {
    // An unknown trigger id fails through expectRows.
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateTriggerState " + triggerId, c -> expectRows(update(c,
        "UPDATE TriggerDefinition SET state = ? WHERE id = ?", state, triggerId), "trigger", triggerId));
  }

  // ---- plan versions -------------------------------------------------------------------------

  public int getPDMajorVersionWithLock(String label) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getPDMajorVersionWithLock " + label, c -> {
      // the no-op update write-locks the row until the transaction ends
      if (update(c, "UPDATE ProcessDefinitionVersion SET latestMajorVersion = latestMajorVersion WHERE label = ?",
          label) == 0) {
        // -1: the label has no version record, and no row is locked.
        return -1;
      }
      // Read under the lock: another caller of this method blocks on the no-op update until this
      // transaction ends.
      return queryOne(c, "SELECT latestMajorVersion FROM ProcessDefinitionVersion WHERE label = ?",
          rs -> rs.getInt(1), label);
    });
  }

  public ProcessDefinitionVersionStruct getProcessDefinitionVersionStruct(String label) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcessDefinitionVersionStruct " + label, c -> {
      ProcessDefinitionVersionStruct pdvs = queryOne(c, "SELECT label, latestProcessDefinitionId, "
          + "publishedProcessDefinitionId, latestMajorVersion, latestMinorVersion FROM ProcessDefinitionVersion "
          + "WHERE label = ?", rs -> {
            ProcessDefinitionVersionStruct v = new ProcessDefinitionVersionStruct();
            v.label = rs.getString(1);
            v.latestProcessDefinitionId = rs.getLong(2);
            v.publishedProcessDefinitionId = rs.getLong(3);
            v.latestMajorVersion = rs.getInt(4);
            v.latestMinorVersion = rs.getInt(5);
            return v;
          }, label);
      // No record: both ids -1, both versions 0.
      if (pdvs == null) {
        pdvs = new ProcessDefinitionVersionStruct();
        pdvs.label = label;
        pdvs.latestProcessDefinitionId = -1;
        pdvs.publishedProcessDefinitionId = -1;
      }
      return pdvs;
    });
  }

  public void createProcessDefinitionVersion(ProcessDefinitionVersionStruct pdvs, String label)
      throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createProcessDefinitionVersion " + label, c -> {
      // Delete then insert, so the call both creates and replaces the record. The label argument
      // is used, not pdvs.label.
      update(c, "DELETE FROM ProcessDefinitionVersion WHERE label = ?", label);
      update(c, "INSERT INTO ProcessDefinitionVersion (label, latestProcessDefinitionId, publishedProcessDefinitionId, "
          + "latestMajorVersion, latestMinorVersion) VALUES (?, ?, ?, ?, ?)", label, pdvs.latestProcessDefinitionId,
          pdvs.publishedProcessDefinitionId, pdvs.latestMajorVersion, pdvs.latestMinorVersion);
      return null;
    });
  }

  public ProcDefVersionHistoryStruct[] getProcDefVersionHistory(String label) throws DbOperationFailed {
    // NOT EXISTS keeps, for each version, only the definition with the lowest id; copies of a
    // version share its numbers and have higher ids.
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcDefVersionHistory " + label, c -> queryList(c,
        "SELECT processDefinitionId, creationTime, majorVersion, minorVersion, state, parentVersion, owner, "
        + "versionComment FROM ProcessDefinition pd WHERE label = ? AND NOT EXISTS (SELECT 1 FROM ProcessDefinition o "
        + "WHERE o.label = pd.label AND o.majorVersion = pd.majorVersion AND o.minorVersion = pd.minorVersion "
        + "AND o.processDefinitionId < pd.processDefinitionId) ORDER BY majorVersion, minorVersion", rs -> {
          ProcDefVersionHistoryStruct h = new ProcDefVersionHistoryStruct();
          h.procDefId = rs.getLong(1);
          h.creationTime = rs.getLong(2);
          h.majorVersion = rs.getInt(3);
          h.minorVersion = rs.getInt(4);
          h.state = rs.getInt(5);
          h.parentVersion = rs.getString(6);
          h.creator = rs.getString(7);
          h.versionComment = rs.getString(8);
          return h;
        }, label).toArray(new ProcDefVersionHistoryStruct[0]));
  }

  // ---- process instances ---------------------------------------------------------------------

  public void createProcessInstance(ProcessInstanceStruct pis) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createProcessInstance " + pis.processInstanceId, c -> {
      // 17 marks for PI_COLUMNS, bound in the order piValues gives them.
      update(c, "INSERT INTO ProcessInstance (" + PI_COLUMNS + ") VALUES (" + marks(17) + ")", piValues(pis));
      // Timers are not written here; see writeInstanceParts.
      writeInstanceParts(c, pis);
      return null;
    });
  }

  public ProcessInstanceStruct getProcessInstanceStruct(long piId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcessInstanceStruct " + piId, c -> {
      ProcessInstanceStruct pis = queryOne(c, "SELECT " + PI_COLUMNS + " FROM ProcessInstance WHERE processInstanceId = ?",
          rs -> {
            ProcessInstanceStruct p = new ProcessInstanceStruct();
            p.processInstanceId = rs.getLong(1);
            p.processDefinitionId = rs.getLong(2);
            p.parentId = rs.getLong(3);
            p.createdTime = rs.getLong(4);
            p.closedTime = rs.getLong(5);
            p.flags = rs.getLong(6);
            p.state = rs.getInt(7);
            p.priority = rs.getInt(8);
            p.sequenceId = rs.getInt(9);
            p.initiator = rs.getString(10);
            p.label = rs.getString(11);
            p.title = rs.getString(12);
            p.description = rs.getString(13);
            p.owners = rs.getString(14);
            p.parentProcessURI = rs.getString(15);
            p.attachments = rs.getBytes(16);
            // Stored serialized; a NULL column gives null.
            p.customFields = (NameValueStruct[]) fromBytes(rs.getBytes(17));
            return p;
          }, piId);
      if (pis == null) {
        return null;
      }
      List<ActivityInstanceStruct> activities = queryList(c, "SELECT " + AI_COLUMNS
          + " FROM ActivityInstance WHERE processInstanceId = ? ORDER BY seqNo", DbServiceImpl::readActivityInstance, piId);
      // Each activity gets the timers of its own instance. pis.timers below holds every timer of
      // the process instance.
      for (ActivityInstanceStruct ai : activities) {
        ai.setTimers(readTimers(c, "activityInstanceId", ai.getActivityInstanceId()));
      }
      pis.activities = activities.toArray(new ActivityInstanceStruct[0]);
      pis.arrows = queryList(c, "SELECT arrowInstanceId, arrowDefinitionId, processInstanceId, srcActivityInstanceId, "
          + "targetActivityInstanceId, state, label FROM ArrowInstance WHERE processInstanceId = ? ORDER BY seqNo", rs -> {
            ArrowInstanceStruct a = new ArrowInstanceStruct();
            a.arrowInstanceId = rs.getLong(1);
            a.arrowDefinitionId = rs.getLong(2);
            a.processInstanceId = rs.getLong(3);
            a.srcActivityInstanceId = rs.getLong(4);
            a.targetActivityInstanceId = rs.getLong(5);
            a.state = rs.getInt(6);
            a.label = rs.getString(7);
            return a;
          }, piId).toArray(new ArrowInstanceStruct[0]);
      pis.timers = readTimers(c, "processInstanceId", piId);
      // null when the instance has no ProcessDataSet row.
      pis.dataSet = queryOne(c, "SELECT dataSetId, dataSetValue FROM ProcessDataSet WHERE processInstanceId = ?", rs -> {
        DataSetInstanceStruct ds = new DataSetInstanceStruct();
        ds.instanceId = rs.getLong(1);
        ds.value = rs.getBytes(2);
        return ds;
      }, piId);
      return pis;
    });
  }

  public void updateProcessInstance(ProcessInstanceStruct pis) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateProcessInstance " + pis.processInstanceId, c -> {
      // piValues starts with the id. The SET list takes the other 16 values, and the id moves to
      // the end for WHERE: 17 parameters.
      Object[] values = piValues(pis);
      Object[] args = new Object[values.length];
      System.arraycopy(values, 1, args, 0, values.length - 1);
      args[values.length - 1] = pis.processInstanceId;
      expectRows(update(c, "UPDATE ProcessInstance SET processDefinitionId = ?, parentId = ?, createdTime = ?, "
          + "closedTime = ?, flags = ?, state = ?, priority = ?, sequenceId = ?, initiator = ?, label = ?, title = ?, "
          + "description = ?, owners = ?, parentProcessURI = ?, attachments = ?, customFields = ? "
          + "WHERE processInstanceId = ?", args), "process instance", pis.processInstanceId);
      // Owners, activities and arrows are written again from the struct. Timers, history and work
      // items stay, and writeDataSet clears its own rows.
      for (String table : new String[] {"ProcessInstanceOwner", "ActivityInstance", "ArrowInstance"}) {
        update(c, "DELETE FROM " + table + " WHERE processInstanceId = ?", pis.processInstanceId);
      }
      writeInstanceParts(c, pis);
      return null;
    });
  }

  public void deleteProcessInstance(long piId) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteProcessInstance " + piId, c -> {
      // The rows that refer to the instance go before the instance row, which is deleted last.
      for (String table : new String[] {"WorkItem", "History", "TimerInstance", "ActivityInstance", "ArrowInstance",
          "ProcessDataSet", "UdaValues", "ProcessInstanceOwner", "ProcessInstance"}) {
        update(c, "DELETE FROM " + table + " WHERE processInstanceId = ?", piId);
      }
      update(c, "DELETE FROM ElementLock WHERE elementType = ? AND elementId = ?",
          DbObjectTypeEnum.ProcessInstance.value(), piId);
      return null;
    });
  }

  public long[] getProcInstIdsForProcDef(long pdId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcInstIdsForProcDef " + pdId, c -> toLongs(queryList(c,
        "SELECT processInstanceId FROM ProcessInstance WHERE processDefinitionId = ? ORDER BY processInstanceId",
        rs -> rs.getLong(1), pdId)));
  }

  public long[] getProcInstIdsForProcDef(long pdId, int[] states) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcInstIdsForProcDef " + pdId, c -> {
      // No states asked for gives an empty result without a query, since IN () is not valid SQL.
      if (states == null || states.length == 0) {
        return new long[0];
      }
      // One mark per state after the plan id: states {7, 8} gives "state IN (?, ?)" with args
      // pdId, 7, 8.
      Object[] args = new Object[states.length + 1];
      args[0] = pdId;
      for (int i = 0; i < states.length; i++) {
        args[i + 1] = states[i];
      }
      return toLongs(queryList(c, "SELECT processInstanceId FROM ProcessInstance WHERE processDefinitionId = ? AND state IN ("
          + marks(states.length) + ") ORDER BY processInstanceId", rs -> rs.getLong(1), args));
    });
  }

  public int getActiveProcessCount(long pdId) throws DbOperationFailed {
    // Active means any state outside FINISHED_STATES, so an instance in state 10 (Error) counts.
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getActiveProcessCount " + pdId, c -> queryOne(c,
        "SELECT COUNT(*) FROM ProcessInstance WHERE processDefinitionId = ? AND state NOT IN " + FINISHED_STATES,
        rs -> rs.getInt(1), pdId));
  }

  public long[] getClosedProcessInstanceIds(long pdId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getClosedProcessInstanceIds " + pdId, c -> toLongs(queryList(c,
        "SELECT processInstanceId FROM ProcessInstance WHERE processDefinitionId = ? AND state IN " + FINISHED_STATES
        + " ORDER BY processInstanceId", rs -> rs.getLong(1), pdId)));
  }

  public void updatePFState(DbObjectTypeEnum type, long id, int state) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updatePFState " + type + " " + id, c -> {
      // tableOf refuses other kinds. The key column comes from the table name, e.g.
      // ProcessInstance gives processInstanceId. An unknown id fails.
      expectRows(update(c, "UPDATE " + tableOf(type, DbObjectTypeEnum.ProcessInstance, DbObjectTypeEnum.ActivityInstance,
          DbObjectTypeEnum.ProcessDefinition) + " SET state = ? WHERE " + keyOf(type) + " = ?", state, id), type, id);
      // A plan's state decides which definition is published, so its version record is refreshed.
      if (type == DbObjectTypeEnum.ProcessDefinition) {
        updateVersionRecord(c, queryOne(c, "SELECT label FROM ProcessDefinition WHERE processDefinitionId = ?",
            rs -> rs.getString(1), id));
      }
      return null;
    });
  }

  public void updatePFisHandled(DbObjectTypeEnum type, long id, int isHandled) throws DbOperationFailed {
    // Only History and TimerInstance rows have isHandled; an unknown id fails.
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updatePFisHandled " + type + " " + id, c -> expectRows(update(c,
        "UPDATE " + tableOf(type, DbObjectTypeEnum.History, DbObjectTypeEnum.TimerInstance) + " SET isHandled = ? WHERE "
        + keyOf(type) + " = ?", isHandled, id), type, id));
  }

  public void updatePFSubProcId(DbObjectTypeEnum type, long id, long subProcessInstanceId) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updatePFSubProcId " + type + " " + id, c -> expectRows(update(c,
        "UPDATE " + tableOf(type, DbObjectTypeEnum.ActivityInstance) + " SET subProcessInstanceId = ? WHERE "
        + keyOf(type) + " = ?", subProcessInstanceId, id), type, id));
  }

  public void updatePFSubProcURI(DbObjectTypeEnum type, long id, String subProcessInstanceURI) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updatePFSubProcURI " + type + " " + id, c -> expectRows(update(c,
        "UPDATE " + tableOf(type, DbObjectTypeEnum.ActivityInstance) + " SET subProcessInstanceURI = ? WHERE "
        + keyOf(type) + " = ?", subProcessInstanceURI, id), type, id));
  }

  public void updatePFClosedTime(DbObjectTypeEnum type, long id, long closedTime) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updatePFClosedTime " + type + " " + id, c -> expectRows(update(c,
        "UPDATE " + tableOf(type, DbObjectTypeEnum.ProcessInstance) + " SET closedTime = ? WHERE " + keyOf(type) + " = ?",
        closedTime, id), type, id));
  }

  public void updateBAFDataSetValue(DbObjectTypeEnum type, long id, byte[] value) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateBAFDataSetValue " + type + " " + id, c -> {
      // An activity instance keeps its data set in its own row; the UDA tables are not touched for
      // it.
      if (type == DbObjectTypeEnum.ActivityInstance) {
        return expectRows(update(c, "UPDATE ActivityInstance SET dataSetValue = ? WHERE activityInstanceId = ?", value, id),
            type, id);
      }
      // Called only for its check: any kind but ActivityInstance and ProcessDataSet is refused.
      // Here id is the process instance id.
      tableOf(type, DbObjectTypeEnum.ProcessDataSet);
      DataSetInstanceStruct ds = new DataSetInstanceStruct();
      // The existing dataSetId is kept; an instance without a data set row takes its own id as
      // dataSetId.
      Long dataSetId = queryOne(c, "SELECT dataSetId FROM ProcessDataSet WHERE processInstanceId = ?",
          rs -> rs.getLong(1), id);
      ds.instanceId = dataSetId == null ? id : dataSetId;
      ds.value = value;
      // Rewrites the row, the instance's UdaValues and its optimized columns from value.
      writeDataSet(c, id, ds);
      return null;
    });
  }

  public void updateBAFPrivateData(DbObjectTypeEnum type, long id, byte[] privateData) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateBAFPrivateData " + type + " " + id, c -> expectRows(update(c,
        "UPDATE " + tableOf(type, DbObjectTypeEnum.ActivityInstance) + " SET privateData = ? WHERE " + keyOf(type) + " = ?",
        privateData, id), type, id));
  }

  // ---- work items ----------------------------------------------------------------------------

  public void createWorkItem(WorkItemStruct template, String[] workItemIds, String[] responsibles)
      throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createWorkItem " + template.activityInstanceId, c -> {
      // The arrays are parallel: entry i gives the id, as decimal text, and the responsible of the
      // i-th work item. responsibles needs at least as many entries as workItemIds. All are
      // inserted in one run, so inside the caller's transaction they commit or roll back together.
      for (int i = 0; i < workItemIds.length; i++) {
        WorkItemStruct wi = new WorkItemStruct();
        wi.workItemId = Long.parseLong(workItemIds[i]);
        wi.activityInstanceId = template.activityInstanceId;
        wi.processInstanceId = template.processInstanceId;
        wi.createdTime = template.createdTime;
        wi.state = template.state;
        wi.priority = template.priority;
        wi.responsible = responsibles[i];
        wi.label = template.label;
        wi.choice = template.choice;
        insertWorkItem(c, wi);
      }
      return null;
    });
  }

  /** @return the stored work item, with the labels of its instance and plan */
  public WorkItemStruct createWorkItem(WorkItemStruct wi) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createWorkItem " + wi.workItemId, c -> {
      insertWorkItem(c, wi);
      // Read back through WI_SELECT so the labels of the instance and plan are filled in.
      return queryOne(c, WI_SELECT + "WHERE wi.workItemId = ?", DbServiceImpl::readWorkItem, wi.workItemId);
    });
  }

  /** The responsible is matched without regard to case. @throws DbOperationFailed 14708 when there is none */
  public WorkItemStruct getWorkItem(long aiId, String responsible) throws DbOperationFailed {
    // With several matches, the lowest work item id is returned.
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getWorkItem " + aiId + " " + responsible, c -> found(queryOne(c,
        WI_SELECT + "WHERE wi.activityInstanceId = ? AND UPPER(wi.responsible) = UPPER(?) ORDER BY wi.workItemId",
        DbServiceImpl::readWorkItem, aiId, responsible), "work item of " + responsible + " in activity instance", aiId));
  }

  /** @throws DbOperationFailed 14708 when there is none */
  public WorkItemStruct getWorkItemWIId(long wiId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getWorkItemWIId " + wiId, c -> found(queryOne(c,
        WI_SELECT + "WHERE wi.workItemId = ?", DbServiceImpl::readWorkItem, wiId), "work item", wiId));
  }

  public WorkItemStruct[] getActivityWorkItems(long aiId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getActivityWorkItems " + aiId, c -> queryList(c,
        WI_SELECT + "WHERE wi.activityInstanceId = ? ORDER BY wi.workItemId", DbServiceImpl::readWorkItem, aiId)
        .toArray(new WorkItemStruct[0]));
  }

  public long[] getActivityWorkItemIds(long wiId) throws DbOperationFailed {
    // The ids of every work item of wiId's activity instance, wiId included; empty for an unknown
    // wiId.
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getActivityWorkItemIds " + wiId, c -> toLongs(queryList(c,
        "SELECT w2.workItemId FROM WorkItem w1 JOIN WorkItem w2 ON w2.activityInstanceId = w1.activityInstanceId "
        + "WHERE w1.workItemId = ? ORDER BY w2.workItemId", rs -> rs.getLong(1), wiId)));
  }

  public int getWorkItemState(long wiId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getWorkItemState " + wiId, c -> {
      Integer state = queryOne(c, "SELECT state FROM WorkItem WHERE workItemId = ?", rs -> rs.getInt(1), wiId);
      // -1: no such work item.
      return state == null ? -1 : state;
    });
  }

  public String[] getActivityResponsibles(long aiId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getActivityResponsibles " + aiId, c -> queryList(c,
        "SELECT responsible FROM WorkItem WHERE activityInstanceId = ? ORDER BY workItemId", rs -> rs.getString(1), aiId)
        .toArray(new String[0]));
  }

  public void updateWorkItem(WorkItemStruct wi) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateWorkItem " + wi.workItemId, c -> expectRows(update(c,
        "UPDATE WorkItem SET activityInstanceId = ?, processInstanceId = ?, createdTime = ?, state = ?, priority = ?, "
        + "responsible = ?, label = ?, choice = ? WHERE workItemId = ?", wi.activityInstanceId, wi.processInstanceId,
        wi.createdTime, wi.state, wi.priority, wi.responsible, wi.label, wi.choice, wi.workItemId), "work item",
        wi.workItemId));
  }

  public void setWorkItemState(long wiId, int state) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "setWorkItemState " + wiId, c -> expectRows(update(c,
        "UPDATE WorkItem SET state = ? WHERE workItemId = ?", state, wiId), "work item", wiId));
  }

  public void setActivityWIStates(long aiId, int fromState, int toState) throws DbOperationFailed {
    // fromState -1 sets every work item of the activity. An activity without work items is no
    // failure.
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "setActivityWIStates " + aiId, c -> fromState == -1
        ? update(c, "UPDATE WorkItem SET state = ? WHERE activityInstanceId = ?", toState, aiId)
        : update(c, "UPDATE WorkItem SET state = ? WHERE activityInstanceId = ? AND state = ?", toState, aiId, fromState));
  }

  public void deleteWorkItem(long aiId, String responsible) throws DbOperationFailed {
    // No matching row is no failure here.
    run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteWorkItem " + aiId + " " + responsible, c -> update(c,
        "DELETE FROM WorkItem WHERE activityInstanceId = ? AND responsible = ?", aiId, responsible));
  }

  public void deleteActivityWorkItems(long aiId) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteActivityWorkItems " + aiId, c -> update(c,
        "DELETE FROM WorkItem WHERE activityInstanceId = ?", aiId));
  }

  // ---- history and timers --------------------------------------------------------------------

  public void createHistory(HistoryStruct hs) throws DbOperationFailed {
    // hs.timestamp goes to the createdTime column; a null producer or consumer type is stored as
    // NULL.
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createHistory " + hs.historyId, c -> update(c,
        "INSERT INTO History (" + HISTORY_COLUMNS + ") VALUES (" + marks(13) + ")", hs.historyId, hs.processInstanceId,
        hs.timestamp, hs.eventType, hs.eventCode, hs.responsible, typeValue(hs.producerType), hs.producerId,
        typeValue(hs.consumerType), hs.consumerId, hs.isHandled, hs.serverName, hs.eventData));
  }

  /** @throws DbOperationFailed 14708 when there is none */
  public HistoryStruct getHistory(long historyId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getHistory " + historyId, c -> found(queryOne(c,
        "SELECT " + HISTORY_COLUMNS + " FROM History WHERE historyId = ?", DbServiceImpl::readHistory, historyId),
        "history", historyId));
  }

  public HistoryStruct[] getProcessHistory(long piId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getProcessHistory " + piId, c -> queryList(c,
        "SELECT " + HISTORY_COLUMNS + " FROM History WHERE processInstanceId = ? ORDER BY historyId",
        DbServiceImpl::readHistory, piId).toArray(new HistoryStruct[0]));
  }

  public void createTimerInstance(TimerInstanceStruct tis, String serverName) throws DbOperationFailed {
    // Only a timer produced by an activity records its activity instance, so
    // getTimerInstanceForActInst finds it. Other timers get NULL.
    Long aiId = tis.producerType == DbObjectTypeEnum.ActivityType ? Long.valueOf(tis.producerId) : null;
    // 17 marks: the 15 TIMER_COLUMNS plus activityInstanceId and serverName.
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createTimerInstance " + tis.timerInstanceId, c -> update(c,
        "INSERT INTO TimerInstance (" + TIMER_COLUMNS + ", activityInstanceId, serverName) VALUES (" + marks(17) + ")",
        tis.timerInstanceId, tis.processInstanceId, tis.timerDefinitionId, tis.timerTypeId, tis.realTimeInMillis,
        tis.deltaTimeInMillis, tis.timestamp, tis.eventType, tis.eventCode, tis.responsible, typeValue(tis.producerType),
        tis.producerId, typeValue(tis.consumerType), tis.consumerId, tis.isHandled, aiId, serverName));
  }

  /** @throws DbOperationFailed 14708 when there is none */
  public TimerInstanceStruct getTimerInstance(long timerInstanceId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getTimerInstance " + timerInstanceId, c -> {
      TimerInstanceStruct[] timers = readTimers(c, "timerInstanceId", timerInstanceId);
      return found(timers.length == 0 ? null : timers[0], "timer instance", timerInstanceId);
    });
  }

  public TimerInstanceStruct[] getTimerInstanceForActInst(long aiId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getTimerInstanceForActInst " + aiId,
        c -> readTimers(c, "activityInstanceId", aiId));
  }

  public void updateUnhandledEnactEvents(String failedServer, String newServer) throws DbOperationFailed {
    // Only rows with isHandled 0 or 6 move to newServer; rows in any other state stay with
    // failedServer.
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateUnhandledEnactEvents " + failedServer, c -> update(c,
        "UPDATE History SET serverName = ? WHERE serverName = ? AND isHandled IN (0, 6)", newServer, failedServer));
  }

  public void updateUnhandledTimerEvents(String failedServer, String newServer) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateUnhandledTimerEvents " + failedServer, c -> update(c,
        "UPDATE TimerInstance SET serverName = ? WHERE serverName = ? AND isHandled IN (0, 6)", newServer, failedServer));
  }

  // ---- lists ---------------------------------------------------------------------------------

  public IteratorSet getIteratorValues(String dbObjects, String[] project, long startKey, int maxRows,
      OrderByStruct[] orderBy, CriteriaStruct[] where) throws DbOperationFailed {
    return readList(dbObjects, project, startKey, maxRows, orderBy, where, false);
  }

  public IteratorSet getIteratorValuesDescending(String dbObjects, String[] project, long endKey, int maxRows,
      OrderByStruct[] orderBy, CriteriaStruct[] where) throws DbOperationFailed {
    return readList(dbObjects, project, endKey, maxRows, orderBy, where, true);
  }

  public int estimateCount(String dbObjects, CriteriaStruct[] where) throws DbOperationFailed {
    // Counts every matching row; the criteria text goes into WHERE as it is.
    String sql = "SELECT COUNT(*) FROM " + dbObjects + whereClause(where, null);
    return run(ErrorMessage.DATABASE_SQL_EXECUTION_FAILED, sql, c -> queryOne(c, sql, rs -> rs.getInt(1)));
  }

  public IteratorSet getGroupCounts(String dbObjects, CriteriaStruct[] where, OrderByStruct groupBy)
      throws DbOperationFailed {
    // groupBy.field goes into the SQL as given. Each row is (group value, count), named by the
    // field's column name and "count".
    String sql = "SELECT " + groupBy.field + ", COUNT(*) FROM " + dbObjects + whereClause(where, null) + " GROUP BY "
        + groupBy.field + " ORDER BY " + groupBy.field + (groupBy.ascending ? " ASC" : " DESC");
    return run(ErrorMessage.DATABASE_SQL_EXECUTION_FAILED, sql,
        c -> readRows(c, sql, -1, new String[] {columnName(groupBy.field), "count"}));
  }

  /** The time columns hold milliseconds, so the literal is the number itself. */
  public String getDateForDb(long millis) {
    return Long.toString(millis);
  }

  // ---- UDA columns ---------------------------------------------------------------------------

  public NameValueStruct[] getAllUdaNameMapping() throws DbOperationFailed {
    // Each entry holds the UDA name in name, its ProcessDataSet column in ve.value and its type in
    // ve.type.
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getAllUdaNameMapping", c -> readUdaMapping(c).values()
        .toArray(new NameValueStruct[0]));
  }

  /**
   * Gives newName an optimized column of ProcessDataSet: the column of oldName when its kind fits,
   * else a free one of the kind of type. An empty oldName only adds newName, an empty newName only
   * removes oldName. The column is then filled from the UDA values of all instances.
   */
  public void replaceOptimizedUDA(String newName, String oldName, int type) throws DbOperationFailed {
    run(ErrorMessage.FAILED_TO_REPLACE_WORKLIST_UDA, "replaceOptimizedUDA " + newName + " " + oldName, c -> {
      Map<String, NameValueStruct> mapping = readUdaMapping(c);
      String freed = null;
      // oldName is removed first, so its column is free for newName below.
      if (oldName != null && oldName.length() > 0) {
        NameValueStruct old = mapping.remove(oldName);
        if (old == null) {
          throw udaFailure(newName, "no optimized UDA " + oldName);
        }
        // The column name, as readUdaMapping stores it.
        freed = old.ve.value;
        update(c, "DELETE FROM UdaNameMapping WHERE udaName = ?", oldName);
        // Clears the freed column in every instance, so no value of oldName stays under a later
        // name.
        update(c, "UPDATE ProcessDataSet SET " + freed + " = NULL");
      }
      if (newName == null || newName.length() == 0) {
        return null;
      }
      // Checked after the removal, so renaming a UDA to itself passes.
      if (mapping.containsKey(newName)) {
        throw udaFailure(newName, "already optimized");
      }
      String prefix = columnPrefix(type);
      // The freed column is reused only for the same kind. A udaInteger column freed for a type 9
      // UDA is reused; for type 3 a udaFloat column is searched.
      String column = freed != null && freed.startsWith(prefix) ? freed : null;
      // The first free column of the kind, 1 to 5: with udaFloat1 and udaFloat2 taken, a type 3
      // UDA gets udaFloat3.
      for (int i = 1; column == null && i <= UDA_COLUMNS_PER_KIND; i++) {
        column = prefix + i;
        for (NameValueStruct nv : mapping.values()) {
          if (nv.ve.value.equals(column)) {
            column = null;
            break;
          }
        }
      }
      // All UDA_COLUMNS_PER_KIND columns of the kind are taken.
      if (column == null) {
        throw new DbOperationFailed(prefix.equals("udaString") ? ErrorMessage.MAX_NO_OF_STRING_DECIMAL_WI_UDAS_REACHED
            : prefix.equals("udaFloat") ? ErrorMessage.MAX_NO_OF_FLOAT_WI_UDAS_REACHED
            : ErrorMessage.MAX_NO_OF_INTEGER_WI_UDAS_REACHED, newName);
      }
      update(c, "INSERT INTO UdaNameMapping (udaName, columnName, udaType) VALUES (?, ?, ?)", newName, column, type);
      // Fills the column in every instance from its UdaValues row; instances without a value under
      // this name get NULL.
      update(c, "UPDATE ProcessDataSet p SET " + column + " = (SELECT u." + valueColumn(type) + " FROM UdaValues u "
          + "WHERE u.processInstanceId = p.processInstanceId AND u.udaName = ?)", newName);
      return null;
    });
  }

  // ---- archive -------------------------------------------------------------------------------

  public void createArchivedProcessDefinition(ArchivedProcessDefinitionStruct apds) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createArchivedProcessDefinition " + apds.id, c -> {
      // Delete then insert replaces an archive with the same id.
      update(c, "DELETE FROM ArchivedProcessDefinition WHERE id = ?", apds.id);
      return update(c, "INSERT INTO ArchivedProcessDefinition (id, label, xmlString) VALUES (?, ?, ?)", apds.id,
          apds.label, apds.xmlString);
    });
  }

  public ArchivedProcessDefinitionStruct getArchivedProcessDefinition(long id) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getArchivedProcessDefinition " + id, c -> queryOne(c,
        "SELECT id, label, xmlString FROM ArchivedProcessDefinition WHERE id = ?", rs -> {
          ArchivedProcessDefinitionStruct a = new ArchivedProcessDefinitionStruct();
          a.id = rs.getLong(1);
          a.label = rs.getString(2);
          a.xmlString = rs.getString(3);
          return a;
        }, id));
  }

  public void createArchivedProcessInstance(ArchivedProcessInstanceStruct apis) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createArchivedProcessInstance " + apis.id, c -> {
      // Delete then insert replaces an archive with the same id.
      update(c, "DELETE FROM ArchivedProcessInstance WHERE id = ?", apis.id);
      return update(c, "INSERT INTO ArchivedProcessInstance (id, label, processDefinitionId, timeCreated, timeCompleted, "
          + "xmlString) VALUES (?, ?, ?, ?, ?, ?)", apis.id, apis.label, apis.processDefinitionId, apis.timeCreated,
          apis.timeCompleted, apis.xmlString);
    });
  }

  public ArchivedProcessInstanceStruct getArchivedProcessInstance(long id) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getArchivedProcessInstance " + id, c -> queryOne(c,
        "SELECT id, label, processDefinitionId, timeCreated, timeCompleted, xmlString FROM ArchivedProcessInstance "
        + "WHERE id = ?", rs -> {
          ArchivedProcessInstanceStruct a = new ArchivedProcessInstanceStruct();
          a.id = rs.getLong(1);
          a.label = rs.getString(2);
          a.processDefinitionId = rs.getLong(3);
          a.timeCreated = rs.getLong(4);
          a.timeCompleted = rs.getLong(5);
          a.xmlString = rs.getString(6);
          return a;
        }, id));
  }

  // ---- locks and saved searches --------------------------------------------------------------

  public int deleteUserElementLocks(long clientId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteUserElementLocks " + clientId, c -> update(c,
        "DELETE FROM ElementLock WHERE clientId = ?", clientId));
  }

  public long getElementLockOwner(DbObjectTypeEnum type, long elementId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getElementLockOwner " + elementId, c -> {
      Long owner = queryOne(c, "SELECT clientId FROM ElementLock WHERE elementType = ? AND elementId = ?",
          rs -> rs.getLong(1), type.value(), elementId);
      // -1: not locked.
      return owner == null ? -1L : owner.longValue();
    });
  }

  public void createElementLock(DbObjectTypeEnum type, long elementId, long clientId) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createElementLock " + elementId, c -> update(c,
        "INSERT INTO ElementLock (elementType, elementId, clientId) VALUES (?, ?, ?)", type.value(), elementId,
        clientId));
  }

  public int deleteElementLock(DbObjectTypeEnum type, long elementId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteElementLock " + elementId, c -> update(c,
        "DELETE FROM ElementLock WHERE elementType = ? AND elementId = ?", type.value(), elementId));
  }

  /** A search saved as default replaces the user's earlier default of its type. */
  public void createSearch(SearchStruct search) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createSearch " + search.queryName, c -> {
      // Cleared before the insert, so the new default is the only one for its user and query type.
      clearDefaultSearch(c, search);
      return update(c, "INSERT INTO SavedSearch (userId, queryName, queryType, query, isDefault) VALUES (?, ?, ?, ?, ?)",
          search.userId, search.queryName, search.queryType, search.query, search.isDefault);
    });
  }

  public void updateSearch(SearchStruct search) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "updateSearch " + search.queryName, c -> {
      clearDefaultSearch(c, search);
      // The search must exist; an unknown one fails after the other defaults were already cleared
      // in the same work.
      return expectRows(update(c, "UPDATE SavedSearch SET query = ?, isDefault = ? WHERE userId = ? AND queryName = ? "
          + "AND queryType = ?", search.query, search.isDefault, search.userId, search.queryName, search.queryType),
          "search " + search.queryName + " of", search.userId);
    });
  }

  public void deleteSearch(String userId, String queryName, String queryType) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteSearch " + queryName, c -> update(c,
        "DELETE FROM SavedSearch WHERE userId = ? AND queryName = ? AND queryType = ?", userId, queryName, queryType));
  }

  public SearchStruct getSearch(String userId, String queryName, String queryType) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getSearch " + queryName, c -> queryOne(c,
        "SELECT userId, queryName, queryType, query, isDefault FROM SavedSearch WHERE userId = ? AND queryName = ? "
        + "AND queryType = ?", DbServiceImpl::readSearch, userId, queryName, queryType));
  }

  public SearchStruct[] getAllSearchs(String userId, String queryType) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getAllSearchs " + userId, c -> queryList(c,
        "SELECT userId, queryName, queryType, query, isDefault FROM SavedSearch WHERE userId = ? AND queryType = ? "
        + "ORDER BY queryName", DbServiceImpl::readSearch, userId, queryType).toArray(new SearchStruct[0]));
  }

  public SearchStruct getDefaultSearchQuery(String userId, String queryType) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getDefaultSearchQuery " + userId, c -> queryOne(c,
        "SELECT userId, queryName, queryType, query, isDefault FROM SavedSearch WHERE userId = ? AND queryType = ? "
        + "AND isDefault = TRUE", DbServiceImpl::readSearch, userId, queryType));
  }

  // ---- dashboard KPIs ------------------------------------------------------------------------

  public void createKPIDefinition(KPIDefinitionStruct kpi) throws DbOperationFailed {
    run(ErrorMessage.DATABASE_ADD_CREATE_FAILED, "createKPIDefinition " + kpi.kpiId, c -> {
      update(c, "INSERT INTO KPIDefinition (kpiId, figure, objectId) VALUES (?, ?, ?)", kpi.kpiId, kpi.figure,
          kpi.objectId);
      // seqNo keeps the array order of thresholds and responses; a null array stores none.
      for (int i = 0; kpi.thresholds != null && i < kpi.thresholds.length; i++) {
        KPIThresholdStruct t = kpi.thresholds[i];
        update(c, "INSERT INTO KPIThreshold (thresholdId, kpiId, seqNo, thresholdValue) VALUES (?, ?, ?, ?)",
            t.thresholdId, kpi.kpiId, i, t.value);
        for (int j = 0; t.responses != null && j < t.responses.length; j++) {
          update(c, "INSERT INTO KPIResponse (responseId, thresholdId, seqNo, action) VALUES (?, ?, ?, ?)",
              t.responses[j].responseId, t.thresholdId, j, t.responses[j].action);
        }
      }
      return null;
    });
  }

  public KPIDefinitionStruct[] getKPIDefinitions() throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_RETRIEVE_FAILED, "getKPIDefinitions", c -> {
      List<KPIDefinitionStruct> kpis = queryList(c, "SELECT kpiId, figure, objectId FROM KPIDefinition ORDER BY kpiId",
          rs -> {
            KPIDefinitionStruct k = new KPIDefinitionStruct();
            k.kpiId = rs.getLong(1);
            k.figure = rs.getInt(2);
            k.objectId = rs.getLong(3);
            return k;
          });
      for (KPIDefinitionStruct k : kpis) {
        List<KPIThresholdStruct> thresholds = queryList(c, "SELECT thresholdId, thresholdValue FROM KPIThreshold "
            + "WHERE kpiId = ? ORDER BY seqNo", rs -> {
              KPIThresholdStruct t = new KPIThresholdStruct();
              t.thresholdId = rs.getLong(1);
              // kpiId and thresholdId are not selected; they are copied from the parent.
              t.kpiId = k.kpiId;
              t.value = rs.getLong(2);
              return t;
            }, k.kpiId);
        for (KPIThresholdStruct t : thresholds) {
          t.responses = queryList(c, "SELECT responseId, action FROM KPIResponse WHERE thresholdId = ? ORDER BY seqNo",
              rs -> {
                KPIResponseStruct r = new KPIResponseStruct();
                r.responseId = rs.getLong(1);
                r.thresholdId = t.thresholdId;
                r.action = rs.getString(2);
                return r;
              }, t.thresholdId).toArray(new KPIResponseStruct[0]);
        }
        k.thresholds = thresholds.toArray(new KPIThresholdStruct[0]);
      }
      return kpis.toArray(new KPIDefinitionStruct[0]);
    });
  }

  public boolean deleteKPIDefinition(long kpiId) throws DbOperationFailed {
    return run(ErrorMessage.DATABASE_DELETE_FAILED, "deleteKPIDefinition " + kpiId, c -> {
      // Responses, then thresholds, then the definition. True only when a definition row was
      // deleted.
      update(c, "DELETE FROM KPIResponse WHERE thresholdId IN (SELECT thresholdId FROM KPIThreshold WHERE kpiId = ?)",
          kpiId);
      update(c, "DELETE FROM KPIThreshold WHERE kpiId = ?", kpiId);
      return update(c, "DELETE FROM KPIDefinition WHERE kpiId = ?", kpiId) > 0;
    });
  }

  // ---- plan parts ----------------------------------------------------------------------------

  private static Object[] pdValues(ProcessDefinitionStruct pds) throws SQLException {
    // In the column order of PD_COLUMNS; the update relies on the id being first. The data set and
    // custom fields are stored serialized, and null is stored as NULL.
    return new Object[] {pds.processDefinitionId, pds.label, pds.title, pds.description, pds.owner, pds.state,
        pds.sequenceId, pds.majorVersion, pds.minorVersion, pds.creationTime, pds.parentVersion, pds.versionComment,
        pds.initScript, pds.commitScript, pds.initJavaActionSet, pds.commitJavaActionSet, toBytes(pds.dataset),
        toBytes(pds.customFields)};
  }

  private static void insertDefinitionParts(Connection c, ProcessDefinitionStruct pds) throws SQLException {
    long pdId = pds.processDefinitionId;
    // seqNo is the array index, so reading ORDER BY seqNo gives the arrays back in their order. A
    // null array writes no rows.
    ActivityDefinitionStruct[] ads = orEmpty(pds.activityDefinitions, ActivityDefinitionStruct.class);
    for (int i = 0; i < ads.length; i++) {
      ActivityDefinitionStruct ad = ads[i];
      // 23 marks for AD_COLUMNS. The activity gets pdId, whatever its own processDefinitionId
      // holds.
      update(c, "INSERT INTO ActivityDefinition (" + AD_COLUMNS + ") VALUES (" + marks(23) + ")", ad.activityDefinitionId,
          pdId, i, ad.activityTypeId, ad.subProcessDefinitionId, ad.label, ad.description, ad.customNodeType, ad.role,
          ad.bodyScript, ad.epilogueScript, ad.roleScript, ad.bodyJavaActionSet, ad.epilogueJavaActionSet,
          ad.roleJavaActionSet, ad.subProcessDefinitionName, ad.subProcessDefinitionURI, ad.inTxn, ad.posX, ad.posY,
          ad.privateData, ad.formPath, toBytes(ad.dataset));
      ActivityTimerDefinitionStruct[] timers = orEmpty(ad.timerDefinitions, ActivityTimerDefinitionStruct.class);
      for (int k = 0; k < timers.length; k++) {
        ActivityTimerDefinitionStruct t = timers[k];
        // Activity timers also carry pdId, so deleteDefinitionParts can remove them by plan.
        update(c, "INSERT INTO ActivityTimerDefinition (timerDefinitionId, activityDefinitionId, processDefinitionId, "
            + "seqNo, label, description, timerData, isDueDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", t.timerDefinitionId,
            ad.activityDefinitionId, pdId, k, t.label, t.description, t.timerData, t.isDueDate);
      }
      insertTriggers(c, pdId, ad.activityDefinitionId, ad.triggerDefinitions);
    }
    ArrowDefinitionStruct[] arrows = orEmpty(pds.arrowDefinitions, ArrowDefinitionStruct.class);
    for (int i = 0; i < arrows.length; i++) {
      ArrowDefinitionStruct a = arrows[i];
      update(c, "INSERT INTO ArrowDefinition (arrowDefinitionId, processDefinitionId, seqNo, srcActivityDefinitionId, "
          + "targetActivityDefinitionId, label, viewerScript, posX1, posY1, posX2, posY2) VALUES (" + marks(11) + ")",
          a.arrowDefinitionId, pdId, i, a.srcActivityDefinitionId, a.targetActivityDefinitionId, a.label, a.viewerScript,
          a.posX1, a.posY1, a.posX2, a.posY2);
    }
    ProcessTimerDefinitionStruct[] timers = orEmpty(pds.timerDefinitions, ProcessTimerDefinitionStruct.class);
    for (int i = 0; i < timers.length; i++) {
      ProcessTimerDefinitionStruct t = timers[i];
      update(c, "INSERT INTO ProcessTimerDefinition (timerDefinitionId, processDefinitionId, seqNo, label, description, "
          + "timerData) VALUES (?, ?, ?, ?, ?, ?)", t.timerDefinitionId, pdId, i, t.label, t.description, t.timerData);
    }
    // -1 marks the plan's own triggers; readTriggers(c, pdId, -1) reads them back.
    insertTriggers(c, pdId, -1, pds.triggerDefinitions);
  }

  private static void insertTriggers(Connection c, long pdId, long adId, TriggerDefinitionStruct[] triggers)
      throws SQLException {
    triggers = orEmpty(triggers, TriggerDefinitionStruct.class);
    for (int i = 0; i < triggers.length; i++) {
      TriggerDefinitionStruct t = triggers[i];
      update(c, "INSERT INTO TriggerDefinition (id, processDefinitionId, activityDefinitionId, seqNo, label, typeId, state, "
          + "definition) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", t.id, pdId, adId, i, t.label, t.typeId, t.state, t.definition);
    }
  }

  private static void deleteDefinitionParts(Connection c, long pdId) throws SQLException {
    // Timers and triggers, which name an activity, go before the activities.
    for (String table : new String[] {"ActivityTimerDefinition", "TriggerDefinition", "ActivityDefinition",
        "ArrowDefinition", "ProcessTimerDefinition"}) {
      update(c, "DELETE FROM " + table + " WHERE processDefinitionId = ?", pdId);
    }
  }

  private static ProcessDefinitionStruct readDefinition(Connection c, long pdId) throws SQLException {
    ProcessDefinitionStruct pds = queryOne(c, "SELECT " + PD_COLUMNS + " FROM ProcessDefinition WHERE processDefinitionId = ?",
        rs -> {
          ProcessDefinitionStruct p = new ProcessDefinitionStruct();
          p.processDefinitionId = rs.getLong(1);
          p.label = rs.getString(2);
          // the client copies a plan's title and description into Hashtables: never null
          p.title = orBlank(rs.getString(3));
          p.description = orBlank(rs.getString(4));
          p.owner = rs.getString(5);
          p.state = rs.getInt(6);
          p.sequenceId = rs.getInt(7);
          p.majorVersion = rs.getInt(8);
          p.minorVersion = rs.getInt(9);
          p.creationTime = rs.getLong(10);
          p.parentVersion = rs.getString(11);
          p.versionComment = rs.getString(12);
          p.initScript = rs.getString(13);
          p.commitScript = rs.getString(14);
          p.initJavaActionSet = rs.getString(15);
          p.commitJavaActionSet = rs.getString(16);
          p.dataset = (DataSetDefinitionStruct) fromBytes(rs.getBytes(17));
          p.customFields = (NameValueStruct[]) fromBytes(rs.getBytes(18));
          return p;
        }, pdId);
    if (pds == null) {
      return null;
    }
    pds.activityDefinitions = readActivityDefinitions(c, "processDefinitionId", pdId)
        .toArray(new ActivityDefinitionStruct[0]);
    pds.arrowDefinitions = queryList(c, "SELECT arrowDefinitionId, processDefinitionId, srcActivityDefinitionId, "
        + "targetActivityDefinitionId, label, viewerScript, posX1, posY1, posX2, posY2 FROM ArrowDefinition "
        + "WHERE processDefinitionId = ? ORDER BY seqNo", rs -> {
          ArrowDefinitionStruct a = new ArrowDefinitionStruct();
          a.arrowDefinitionId = rs.getLong(1);
          a.processDefinitionId = rs.getLong(2);
          a.srcActivityDefinitionId = rs.getLong(3);
          a.targetActivityDefinitionId = rs.getLong(4);
          a.label = rs.getString(5);
          a.viewerScript = rs.getString(6);
          a.posX1 = rs.getInt(7);
          a.posY1 = rs.getInt(8);
          a.posX2 = rs.getInt(9);
          a.posY2 = rs.getInt(10);
          return a;
        }, pdId).toArray(new ArrowDefinitionStruct[0]);
    pds.timerDefinitions = queryList(c, "SELECT timerDefinitionId, processDefinitionId, label, description, timerData "
        + "FROM ProcessTimerDefinition WHERE processDefinitionId = ? ORDER BY seqNo", rs -> {
          ProcessTimerDefinitionStruct t = new ProcessTimerDefinitionStruct();
          t.timerDefinitionId = rs.getLong(1);
          t.processDefinitionId = rs.getLong(2);
          t.label = rs.getString(3);
          t.description = rs.getString(4);
          t.timerData = rs.getString(5);
          return t;
        }, pdId).toArray(new ProcessTimerDefinitionStruct[0]);
    pds.triggerDefinitions = readTriggers(c, pdId, -1);
    return pds;
  }

  private static List<ActivityDefinitionStruct> readActivityDefinitions(Connection c, String keyColumn, long key)
      throws SQLException {
    List<ActivityDefinitionStruct> list = queryList(c, "SELECT " + AD_COLUMNS + " FROM ActivityDefinition WHERE "
        + keyColumn + " = ? ORDER BY seqNo", rs -> {
          ActivityDefinitionStruct a = new ActivityDefinitionStruct();
          a.activityDefinitionId = rs.getLong(1);
          a.processDefinitionId = rs.getLong(2);
          // Column 3 (seqNo) only orders the rows.
          a.activityTypeId = rs.getLong(4);
          a.subProcessDefinitionId = rs.getLong(5);
          a.label = rs.getString(6);
          a.description = rs.getString(7);
          a.customNodeType = rs.getString(8);
          a.role = rs.getString(9);
          a.bodyScript = rs.getString(10);
          a.epilogueScript = rs.getString(11);
          a.roleScript = rs.getString(12);
          a.bodyJavaActionSet = rs.getString(13);
          a.epilogueJavaActionSet = rs.getString(14);
          a.roleJavaActionSet = rs.getString(15);
          a.subProcessDefinitionName = rs.getString(16);
          a.subProcessDefinitionURI = rs.getString(17);
          a.inTxn = rs.getBoolean(18);
          a.posX = rs.getInt(19);
          a.posY = rs.getInt(20);
          // the nodes read the private data without a null check
          a.privateData = rs.getBytes(21) == null ? new byte[0] : rs.getBytes(21);
          a.formPath = rs.getBytes(22);
          a.dataset = (DataSetDefinitionStruct) fromBytes(rs.getBytes(23));
          return a;
        }, key);
    // Timers and triggers are read per activity, after its row.
    for (ActivityDefinitionStruct a : list) {
      a.timerDefinitions = readActivityTimers(c, "activityDefinitionId", a.activityDefinitionId)
          .toArray(new ActivityTimerDefinitionStruct[0]);
      // An activity's triggers are matched by both plan and activity id.
      a.triggerDefinitions = readTriggers(c, a.processDefinitionId, a.activityDefinitionId);
    }
    return list;
  }

  private static List<ActivityTimerDefinitionStruct> readActivityTimers(Connection c, String keyColumn, long key)
      throws SQLException {
    return queryList(c, "SELECT timerDefinitionId, activityDefinitionId, label, description, timerData, isDueDate "
        + "FROM ActivityTimerDefinition WHERE " + keyColumn + " = ? ORDER BY seqNo", rs -> {
          ActivityTimerDefinitionStruct t = new ActivityTimerDefinitionStruct();
          t.timerDefinitionId = rs.getLong(1);
          t.activityDefinitionId = rs.getLong(2);
          t.label = rs.getString(3);
          t.description = rs.getString(4);
          t.timerData = rs.getString(5);
          t.isDueDate = rs.getBoolean(6);
          return t;
        }, key);
  }

  private static TriggerDefinitionStruct[] readTriggers(Connection c, long pdId, long adId) throws SQLException {
    return queryList(c, "SELECT id, processDefinitionId, activityDefinitionId, label, typeId, state, definition FROM TriggerDefinition "
        + "WHERE processDefinitionId = ? AND activityDefinitionId = ? ORDER BY seqNo", rs -> {
          TriggerDefinitionStruct t = new TriggerDefinitionStruct();
          t.id = rs.getLong(1);
          t.processDefinitionId = rs.getLong(2);
          t.activityDefinitionId = rs.getLong(3);
          t.label = rs.getString(4);
          t.typeId = rs.getInt(5);
          t.state = rs.getInt(6);
          t.definition = rs.getString(7);
          return t;
        }, pdId, adId).toArray(new TriggerDefinitionStruct[0]);
  }

  /**
   * Brings the version record of a plan name in line with its definitions: the latest is the
   * highest version, the published one the latest in state published (-1: none). The record
   * goes when no definition of the name is left; a name without a record is left alone (the
   * caller writes the first record with createProcessDefinitionVersion).
   */
  private static void updateVersionRecord(Connection c, String label) throws SQLException {
    if (queryOne(c, "SELECT label FROM ProcessDefinitionVersion WHERE label = ?", rs -> rs.getString(1), label) == null) {
      return;
    }
    // the copies of a version that instances made (higher ids) do not stand for it
    long[] latest = queryOne(c, "SELECT processDefinitionId, majorVersion, minorVersion FROM ProcessDefinition "
        + "WHERE label = ? ORDER BY majorVersion DESC, minorVersion DESC, processDefinitionId ASC",
        rs -> new long[] {rs.getLong(1), rs.getInt(2), rs.getInt(3)}, label);
    if (latest == null) {
      update(c, "DELETE FROM ProcessDefinitionVersion WHERE label = ?", label);
      return;
    }
    // Published is state 1: the highest such version, and the original among its copies.
    Long published = queryOne(c, "SELECT processDefinitionId FROM ProcessDefinition WHERE label = ? AND state = 1 "
        + "ORDER BY majorVersion DESC, minorVersion DESC, processDefinitionId ASC", rs -> rs.getLong(1), label);
    // The versions were read as int into the long array, so the casts back lose nothing.
    update(c, "UPDATE ProcessDefinitionVersion SET latestProcessDefinitionId = ?, latestMajorVersion = ?, "
        + "latestMinorVersion = ?, publishedProcessDefinitionId = ? WHERE label = ?", latest[0], (int) latest[1],
        (int) latest[2], published == null ? -1L : published, label);
  }

  // ---- instance parts ------------------------------------------------------------------------

  private static Object[] piValues(ProcessInstanceStruct pis) throws SQLException {
    // In the column order of PI_COLUMNS, id first; the update relies on that.
    return new Object[] {pis.processInstanceId, pis.processDefinitionId, pis.parentId, pis.createdTime,
        pis.closedTime, pis.flags, pis.state, pis.priority, pis.sequenceId, pis.initiator, pis.label, pis.title,
        pis.description, pis.owners, pis.parentProcessURI, pis.attachments, toBytes(pis.customFields)};
  }

  /** Writes owners, activity and arrow instances and the data set; the timers are written by the timer engine. */
  private static void writeInstanceParts(Connection c, ProcessInstanceStruct pis) throws SQLException, DbOperationFailed {
    long piId = pis.processInstanceId;
    // owners is comma separated: "a, b,,a" writes a and b once each. Blank entries are skipped.
    if (pis.owners != null) {
      List<String> done = new ArrayList<>();
      for (String owner : pis.owners.split(",")) {
        owner = owner.trim();
        if (owner.length() > 0 && !done.contains(owner)) {
          done.add(owner);
          update(c, "INSERT INTO ProcessInstanceOwner (processInstanceId, owner) VALUES (?, ?)", piId, owner);
        }
      }
    }
    ActivityInstanceStruct[] ais = orEmpty(pis.activities, ActivityInstanceStruct.class);
    for (int i = 0; i < ais.length; i++) {
      ActivityInstanceStruct ai = ais[i];
      DataSetInstanceStruct ds = ai.getDataSet();
      // seqNo is the index, so the order comes back. An activity without a data set stores NULL in
      // dataSetId and dataSetValue, which readActivityInstance reads as no data set.
      update(c, "INSERT INTO ActivityInstance (" + AI_COLUMNS + ") VALUES (" + marks(17) + ")", ai.getActivityInstanceId(),
          ai.getActivityDefinitionId(), piId, i, ai.getActivityLabel(), ai.getTypeId(), ai.getState(), ai.getFlags(),
          ai.isInTxn(), ai.getSubProcessInstanceId(), ai.getSubProcessInstanceURI(), ai.getDueDateExpirationTime(),
          ai.getAttachments(), ai.getPrivateData(), ds == null ? null : ds.instanceId, ds == null ? null : ds.value,
          toBytes(ai.getCustomFields()));
    }
    ArrowInstanceStruct[] arrows = orEmpty(pis.arrows, ArrowInstanceStruct.class);
    for (int i = 0; i < arrows.length; i++) {
      ArrowInstanceStruct a = arrows[i];
      update(c, "INSERT INTO ArrowInstance (arrowInstanceId, arrowDefinitionId, processInstanceId, seqNo, "
          + "srcActivityInstanceId, targetActivityInstanceId, state, label) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
          a.arrowInstanceId, a.arrowDefinitionId, piId, i, a.srcActivityInstanceId, a.targetActivityInstanceId, a.state,
          a.label);
    }
    writeDataSet(c, piId, pis.dataSet);
  }

  /**
   * Writes the data set of an instance: the serialized NameValueSet, one UdaValues row per data
   * item, and the values of the optimized UDAs into their ProcessDataSet columns.
   */
  private static void writeDataSet(Connection c, long piId, DataSetInstanceStruct ds)
      throws SQLException, DbOperationFailed {
    // Old rows go first, so the call both creates and replaces. A null ds leaves the instance with
    // no data set and no UDA values.
    update(c, "DELETE FROM ProcessDataSet WHERE processInstanceId = ?", piId);
    update(c, "DELETE FROM UdaValues WHERE processInstanceId = ?", piId);
    if (ds == null) {
      return;
    }
    update(c, "INSERT INTO ProcessDataSet (processInstanceId, dataSetId, dataSetValue) VALUES (?, ?, ?)", piId,
        ds.instanceId, ds.value);
    // No value: the row is kept, but no UdaValues or optimized columns are written.
    if (ds.value == null) {
      return;
    }
    NameValueStruct[] items;
    try {
      // A value that cannot be read as a NameValueSet fails the whole write.
      items = NameValueSet.convertFromByteArray(ds.value).getAll();
    } catch (ServerOperationFailed e) {
      throw new DbOperationFailed(ErrorMessage.FAILED_TO_UPDATE_UDA_VALUE, e, "process instance " + piId);
    }
    Map<String, NameValueStruct> values = new LinkedHashMap<>();
    for (NameValueStruct nv : items) {
      // An item without a ValueElement counts as a string (type 1) with no value.
      int type = nv.ve == null ? 1 : nv.ve.type;
      String text = nv.ve == null ? null : nv.ve.value;
      // With a repeated name, the last item feeds the optimized columns; each item still gets its
      // own UdaValues insert.
      values.put(nv.name, nv);
      // stringValue always holds the text, and only the typed column of the item's type is set.
      // Type 2 "42" gives intValue 42, types 4 and 9 go to longValue, and types 1 and 8 have no
      // typed column.
      update(c, "INSERT INTO UdaValues (processInstanceId, udaName, udaType, stringValue, booleanValue, intValue, "
          + "floatValue, longValue) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", piId, nv.name, type, text,
          type == 0 ? typedValue(0, text) : null, type == 2 ? typedValue(2, text) : null,
          type == 3 ? typedValue(3, text) : null, type == 4 || type == 9 ? typedValue(type, text) : null);
    }
    // Every optimized column is set for this instance: from the item of its name, or NULL when
    // there is none or its text does not parse for the mapped type.
    for (NameValueStruct mapped : readUdaMapping(c).values()) {
      NameValueStruct nv = values.get(mapped.name);
      update(c, "UPDATE ProcessDataSet SET " + mapped.ve.value + " = ? WHERE processInstanceId = ?",
          nv == null || nv.ve == null ? null : typedValue(mapped.ve.type, nv.ve.value), piId);
    }
  }

  private static ActivityInstanceStruct readActivityInstance(ResultSet rs) throws SQLException {
    ActivityInstanceStruct ai = new ActivityInstanceStruct();
    ai.setActivityInstanceId(rs.getLong(1));
    ai.setActivityDefinitionId(rs.getLong(2));
    ai.setProcessInstanceId(rs.getLong(3));
    ai.setActivityLabel(rs.getString(5));
    ai.setTypeId(rs.getLong(6));
    ai.setState(rs.getInt(7));
    ai.setFlags(rs.getLong(8));
    ai.setInTxn(rs.getBoolean(9));
    ai.setSubProcessInstanceId(rs.getLong(10));
    ai.setSubProcessInstanceURI(rs.getString(11));
    ai.setDueDateExpirationTime(rs.getLong(12));
    ai.setAttachments(rs.getBytes(13));
    ai.setPrivateData(rs.getBytes(14));
    // getObject is used because getLong gives 0 for NULL; a NULL dataSetId means no data set.
    if (rs.getObject(15) != null) {
      DataSetInstanceStruct ds = new DataSetInstanceStruct();
      ds.instanceId = rs.getLong(15);
      ds.value = rs.getBytes(16);
      ai.setDataSet(ds);
    }
    ai.setCustomFields((NameValueStruct[]) fromBytes(rs.getBytes(17)));
    return ai;
  }

  private static TimerInstanceStruct[] readTimers(Connection c, String keyColumn, long key) throws SQLException {
    // Timers come back in id order.
    return queryList(c, "SELECT " + TIMER_COLUMNS + " FROM TimerInstance WHERE " + keyColumn + " = ? ORDER BY timerInstanceId",
        rs -> {
          TimerInstanceStruct t = new TimerInstanceStruct();
          t.timerInstanceId = rs.getLong(1);
          t.processInstanceId = rs.getLong(2);
          t.timerDefinitionId = rs.getLong(3);
          t.timerTypeId = rs.getLong(4);
          t.realTimeInMillis = rs.getLong(5);
          t.deltaTimeInMillis = rs.getLong(6);
          t.timestamp = rs.getLong(7);
          t.eventType = rs.getString(8);
          t.eventCode = rs.getInt(9);
          t.responsible = rs.getString(10);
          t.producerType = typeOf(rs, 11);
          t.producerId = rs.getLong(12);
          t.consumerType = typeOf(rs, 13);
          t.consumerId = rs.getLong(14);
          t.isHandled = rs.getInt(15);
          return t;
        }, key).toArray(new TimerInstanceStruct[0]);
  }

  private static void insertWorkItem(Connection c, WorkItemStruct wi) throws SQLException {
    update(c, "INSERT INTO WorkItem (workItemId, activityInstanceId, processInstanceId, createdTime, state, priority, "
        + "responsible, label, choice) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", wi.workItemId, wi.activityInstanceId,
        wi.processInstanceId, wi.createdTime, wi.state, wi.priority, wi.responsible, wi.label, wi.choice);
  }

  /** Reads a row of WI_SELECT; the instance and plan labels come from their tables. */
  private static WorkItemStruct readWorkItem(ResultSet rs) throws SQLException {
    WorkItemStruct wi = new WorkItemStruct();
    wi.workItemId = rs.getLong(1);
    wi.activityInstanceId = rs.getLong(2);
    wi.processInstanceId = rs.getLong(3);
    wi.createdTime = rs.getLong(4);
    wi.state = rs.getInt(5);
    wi.priority = rs.getInt(6);
    wi.responsible = rs.getString(7);
    wi.label = rs.getString(8);
    wi.choice = rs.getString(9);
    // Columns 10 to 13 come from the LEFT JOINs and are NULL when the instance or plan row is
    // missing. They are returned as empty strings.
    wi.processInstanceLabel = orBlank(rs.getString(10));
    wi.processInstanceTitle = orBlank(rs.getString(11));
    wi.processDefinitionLabel = orBlank(rs.getString(12));
    wi.templateIdentifier = orBlank(rs.getString(13));
    return wi;
  }

  private static HistoryStruct readHistory(ResultSet rs) throws SQLException {
    HistoryStruct h = new HistoryStruct();
    h.historyId = rs.getLong(1);
    h.processInstanceId = rs.getLong(2);
    h.timestamp = rs.getLong(3);
    h.eventType = rs.getString(4);
    h.eventCode = rs.getInt(5);
    h.responsible = rs.getString(6);
    h.producerType = typeOf(rs, 7);
    h.producerId = rs.getLong(8);
    h.consumerType = typeOf(rs, 9);
    h.consumerId = rs.getLong(10);
    h.isHandled = rs.getInt(11);
    h.serverName = rs.getString(12);
    h.eventData = rs.getBytes(13);
    return h;
  }

  private static SearchStruct readSearch(ResultSet rs) throws SQLException {
    SearchStruct s = new SearchStruct();
    s.userId = rs.getString(1);
    s.queryName = rs.getString(2);
    s.queryType = rs.getString(3);
    s.query = rs.getString(4);
    s.isDefault = rs.getBoolean(5);
    return s;
  }

  private static Object clearDefaultSearch(Connection c, SearchStruct search) throws SQLException {
    if (search.isDefault) {
      // The search's own row is left out; the insert or update that follows sets its flag.
      update(c, "UPDATE SavedSearch SET isDefault = FALSE WHERE userId = ? AND queryType = ? AND queryName <> ?",
          search.userId, search.queryType, search.queryName);
    }
    return null;
  }

  // ---- UDA helpers ---------------------------------------------------------------------------

  /** @return udaName to (name, column, type), in the order of the columns */
  private static Map<String, NameValueStruct> readUdaMapping(Connection c) throws SQLException {
    Map<String, NameValueStruct> mapping = new LinkedHashMap<>();
    // ORDER BY columnName keeps the map in column order. Each struct holds the UDA name, the
    // column in ve.value and the type in ve.type.
    for (NameValueStruct nv : queryList(c, "SELECT udaName, columnName, udaType FROM UdaNameMapping ORDER BY columnName",
        rs -> new NameValueStruct(rs.getString(1), rs.getString(2), rs.getInt(3)))) {
      mapping.put(nv.name, nv);
    }
    return mapping;
  }

  /** @return the name stem of the optimized ProcessDataSet columns for a UDA type */
  private static String columnPrefix(int type) throws DbOperationFailed {
    // Types 1 and 8 share the string columns, and 2, 4 and 9 the integer ones. Any other type is
    // refused.
    switch (type) {
      case 0: return "udaBoolean";
      case 1:
      case 8: return "udaString";
      case 2:
      case 4:
      case 9: return "udaInteger";
      case 3: return "udaFloat";
      default: throw new DbOperationFailed(ErrorMessage.SPECIFIC_UDA_TYPE_REQUIRED, Integer.toString(type));
    }
  }

  /** @return the UdaValues column holding values of a UDA type */
  private static String valueColumn(int type) throws DbOperationFailed {
    switch (type) {
      case 0: return "booleanValue";
      case 1:
      case 8: return "stringValue";
      case 2: return "intValue";
      case 3: return "floatValue";
      case 4:
      case 9: return "longValue";
      default: throw new DbOperationFailed(ErrorMessage.SPECIFIC_UDA_TYPE_REQUIRED, Integer.toString(type));
    }
  }

  /** @return the value text as the typed column of its UDA type holds it; null when it does not parse */
  private static Object typedValue(int type, String text) {
    if (text == null) {
      return null;
    }
    try {
      switch (type) {
        // Only true or false, in any case and with spaces around it; "yes" gives null.
        case 0: return "true".equalsIgnoreCase(text.trim()) ? Boolean.TRUE
            : "false".equalsIgnoreCase(text.trim()) ? Boolean.FALSE : null;
        // Out-of-range text fails too: "3000000000" as type 2 gives null.
        case 2: return Integer.valueOf(text.trim());
        case 3: return Double.valueOf(text.trim());
        case 4:
        case 9: return Long.valueOf(text.trim());
        // Types 1, 8 and the rest keep the text as it is.
        default: return text;
      }
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static DbOperationFailed udaFailure(String newName, String reason) {
    DbOperationFailed dof = new DbOperationFailed(ErrorMessage.FAILED_TO_REPLACE_WORKLIST_UDA, newName);
    // The reason goes in as parameter 1, after newName.
    dof.setParam(1, reason);
    return dof;
  }

  // ---- list query ----------------------------------------------------------------------------

  /**
   * The list query: the key (the first projected column) from keyValue on (-1: no key), at most
   * maxRows rows (-1: all). Descending reads backwards from the key, each sort order reversed.
   */
  private IteratorSet readList(String dbObjects, String[] project, long keyValue, int maxRows, OrderByStruct[] orderBy,
      CriteriaStruct[] where, boolean descending) throws DbOperationFailed {
    // The key is the first projected column without its alias: "pi.processInstanceId AS id" gives
    // pi.processInstanceId, which WHERE and ORDER BY can use.
    String key = project[0].replaceFirst("(?i)\\s+AS\\s+\\w+\\s*$", "");
    // Inclusive, so the row with keyValue itself is read; the number goes into the SQL text.
    String keyCondition = keyValue == -1 ? null : "(" + key + (descending ? " <= " : " >= ") + keyValue + ")";
    StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", project)).append(" FROM ")
        .append(dbObjects).append(whereClause(where, keyCondition)).append(" ORDER BY ");
    if (orderBy == null || orderBy.length == 0) {
      // With no sort given, rows go by the key in the read direction.
      sql.append(key).append(descending ? " DESC" : " ASC");
    } else {
      for (int i = 0; i < orderBy.length; i++) {
        // Descending flips each given direction, so ascending true reads DESC.
        sql.append(i > 0 ? ", " : "").append(orderBy[i].field).append(orderBy[i].ascending != descending ? " ASC" : " DESC");
      }
    }
    String[] names = new String[project.length];
    for (int i = 0; i < project.length; i++) {
      names[i] = columnName(project[i]);
    }
    String text = sql.toString();
    return run(ErrorMessage.DATABASE_SQL_EXECUTION_FAILED, text, c -> readRows(c, text, maxRows, names));
  }

  /**
   * The criteria joined with AND, each in parentheses. "field ANDIS NULL" adds "field IS NULL";
   * "field ORIS NULL" lets the rows where field is null pass the other conditions on field.
   */
  private static String whereClause(CriteriaStruct[] where, String extra) {
    List<String> fields = new ArrayList<>();
    List<String> conditions = new ArrayList<>();
    String orNullField = null;
    if (where != null) {
      for (CriteriaStruct cs : where) {
        if (cs == null) {
          continue;
        }
        // Trimmed and compared without case. Any other operator goes between field and value as
        // given.
        String op = cs.sqlOperator.trim();
        if (op.equalsIgnoreCase("ORIS")) {
          // Only the last ORIS counts, and its value is not used.
          orNullField = cs.field;
        } else {
          fields.add(cs.field);
          // "state ANDIS NULL" gives (state IS NULL).
          conditions.add("(" + cs.field + (op.equalsIgnoreCase("ANDIS") ? " IS " : " " + op + " ") + cs.value + ")");
        }
      }
    }
    if (orNullField != null) {
      List<String> onField = new ArrayList<>();
      // Walking backwards keeps the indexes still to visit valid, and add(0, ...) keeps the
      // conditions in their order.
      for (int i = conditions.size() - 1; i >= 0; i--) {
        if (fields.get(i).equals(orNullField)) {
          onField.add(0, conditions.remove(i));
        }
      }
      // (state = 7) with ORIS on state gives "(((state = 7)) OR (state IS NULL))". With no
      // condition on the field, the group is always true.
      conditions.add("((" + (onField.isEmpty() ? "1 = 1" : String.join(" AND ", onField)) + ") OR (" + orNullField
          + " IS NULL))");
    }
    if (extra != null) {
      conditions.add(extra);
    }
    return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
  }

  /** @return the name a projected column goes by: its alias, else its name without the table */
  private static String columnName(String projected) {
    String name = projected.trim();
    // The last " AS " decides: "pd.label AS defLabel" gives defLabel, "pd.label" gives label. A
    // name without a dot comes back whole.
    int as = name.toUpperCase().lastIndexOf(" AS ");
    if (as >= 0) {
      return name.substring(as + 4).trim();
    }
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /** Reads rows as ValueElements typed by their column (see ValueElement); SQL NULL gives a null value. */
  private static IteratorSet readRows(Connection c, String sql, int maxRows, String[] names) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      // 0 or -1 reads every row.
      if (maxRows > 0) {
        ps.setMaxRows(maxRows);
      }
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData();
        List<ValueElement[]> rows = new ArrayList<>();
        while (rs.next()) {
          ValueElement[] row = new ValueElement[md.getColumnCount()];
          for (int i = 0; i < row.length; i++) {
            row[i] = readValue(rs, i + 1, md.getColumnType(i + 1));
          }
          rows.add(row);
        }
        IteratorSet set = new IteratorSet();
        set.names = names;
        set.rows = rows.toArray(new ValueElement[0][]);
        return set;
      }
    }
  }

  private static ValueElement readValue(ResultSet rs, int column, int sqlType) throws SQLException {
    ValueElement ve = new ValueElement();
    switch (sqlType) {
      case Types.BOOLEAN:
      case Types.BIT:
        ve.type = 0;
        // getObject is checked first because the primitive getters give false or 0 for NULL.
        ve.value = rs.getObject(column) == null ? null : Boolean.toString(rs.getBoolean(column));
        break;
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        ve.type = 2;
        ve.value = rs.getObject(column) == null ? null : Integer.toString(rs.getInt(column));
        break;
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        ve.type = 3;
        ve.value = rs.getObject(column) == null ? null : Double.toString(rs.getDouble(column));
        break;
      case Types.BIGINT:
        ve.type = 4;
        ve.value = rs.getObject(column) == null ? null : Long.toString(rs.getLong(column));
        break;
      case Types.DECIMAL:
      case Types.NUMERIC:
        ve.type = 8;
        // toPlainString avoids exponents: 1E+3 comes back as "1000".
        ve.value = rs.getBigDecimal(column) == null ? null : rs.getBigDecimal(column).toPlainString();
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        ve.type = 9;
        // Milliseconds, as type 9 expects.
        ve.value = rs.getTimestamp(column) == null ? null : Long.toString(rs.getTimestamp(column).getTime());
        break;
      default:
        ve.type = 1;
        // Every other column type, text included, comes back as a string.
        ve.value = rs.getString(column);
    }
    return ve;
  }

  // ---- JDBC plumbing -------------------------------------------------------------------------

  private interface Work<T> {
    T run(Connection c) throws SQLException, DbOperationFailed;
  }

  private interface Row<T> {
    T read(ResultSet rs) throws SQLException;
  }

  /** Runs work on a connection of the DataSource; an SQL failure becomes DbOperationFailed(code). */
  private <T> T run(int code, String what, Work<T> work) throws DbOperationFailed {
    if (DebugLog.TRACE_INF) {
      dLog.prn(2, what);
    }
    Connection c;
    try {
      // Inside a transaction, the container hands out the shared connection.
      c = dataSource.getConnection();
    } catch (SQLException e) {
      throw failure(ErrorMessage.DATABASE_GET_CONNECTION_FAILED, e, what);
    }
    try {
      // Only SQLException is converted; a DbOperationFailed or runtime exception thrown by the
      // work passes through as it is.
      return work.run(c);
    } catch (SQLException e) {
      throw failure(code, e, what);
    } finally {
      try {
        // A failure to close is only logged, so it hides neither the work's result nor its
        // exception.
        c.close();
      } catch (SQLException e) {
        failure(ErrorMessage.DATABASE_CLOSE_CONNECTION_FAILED, e, what);
      }
    }
  }

  private DbOperationFailed failure(int code, SQLException e, String what) {
    // Every converted failure is logged with what was being done.
    DbOperationFailed dof = new DbOperationFailed(code, e, what);
    dLog.prn(0, "DbServiceImpl: " + dof.getMessage() + " (" + what + ")");
    return dof;
  }

  private static int update(Connection c, String sql, Object... args) throws SQLException {
    // Returns the row count, which expectRows checks.
    try (PreparedStatement ps = prepare(c, sql, args)) {
      return ps.executeUpdate();
    }
  }

  private static <T> List<T> queryList(Connection c, String sql, Row<T> row, Object... args) throws SQLException {
    try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
      List<T> list = new ArrayList<>();
      while (rs.next()) {
        list.add(row.read(rs));
      }
      return list;
    }
  }

  /** @return the first row, null when there is none */
  private static <T> T queryOne(Connection c, String sql, Row<T> row, Object... args) throws SQLException {
    // All rows are read and the first kept, so the query needs an ORDER BY when more than one row
    // can match.
    List<T> list = queryList(c, sql, row, args);
    return list.isEmpty() ? null : list.get(0);
  }

  private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    try {
      for (int i = 0; i < args.length; i++) {
        // setObject lets the driver choose the SQL type from the Java value.
        ps.setObject(i + 1, args[i]);
      }
      return ps;
    } catch (SQLException e) {
      // Binding failed: the statement is closed before rethrowing, because the caller's
      // try-with-resources never receives it.
      ps.close();
      throw e;
    }
  }

  private static String marks(int count) {
    // marks(3) gives "?, ?, ?".
    return String.join(", ", Collections.nCopies(count, "?"));
  }

  private static Object expectRows(int rows, Object what, Object id) throws DbOperationFailed {
    if (rows == 0) {
      // Zero rows: the target does not exist.
      throw new DbOperationFailed(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "no " + what + " " + id);
    }
    // Returns null so it can stand as the result of a Work.
    return null;
  }

  private static <T> T found(T row, String what, long id) throws DbOperationFailed {
    if (row == null) {
      throw new DbOperationFailed(ErrorMessage.DATABASE_RETRIEVE_FAILED, "no " + what + " " + id);
    }
    return row;
  }

  /** @return the table of an object kind, which must be one of the allowed kinds */
  private static String tableOf(DbObjectTypeEnum type, DbObjectTypeEnum... allowed) throws DbOperationFailed {
    for (DbObjectTypeEnum a : allowed) {
      if (a == type) {
        // The table name is the kind's name, and only the allowed kinds reach the SQL text.
        return type.toString();
      }
    }
    throw new DbOperationFailed(ErrorMessage.DATABASE_SET_UPDATE_FAILED, "not for " + type);
  }

  private static String keyOf(DbObjectTypeEnum type) {
    String table = type.toString();
    // A table name of ActivityInstance gives activityInstanceId.
    return Character.toLowerCase(table.charAt(0)) + table.substring(1) + "Id";
  }

  private static Integer typeValue(DbObjectTypeEnum type) {
    // A null type is stored as NULL.
    return type == null ? null : type.value();
  }

  private static DbObjectTypeEnum typeOf(ResultSet rs, int column) throws SQLException {
    // getObject is checked because getInt gives 0 for NULL.
    return rs.getObject(column) == null ? null : DbObjectTypeEnum.from_int(rs.getInt(column));
  }

  private static long[] toLongs(List<Long> list) {
    long[] result = new long[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] orEmpty(T[] array, Class<T> type) {
    // A null array is treated as empty and writes no rows.
    return array != null ? array : (T[]) Array.newInstance(type, 0);
  }

  private static String orBlank(String s) {
    return s == null ? "" : s;
  }

  private static byte[] toBytes(Object o) throws SQLException {
    // null is stored as NULL, which fromBytes reads back as null.
    if (o == null) {
      return null;
    }
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The stream is closed before toByteArray so its buffered data reaches bos.
      try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
        oos.writeObject(o);
      }
      return bos.toByteArray();
    } catch (IOException e) {
      // Wrapped as SQLException so run reports it under the method's error code.
      throw new SQLException("cannot serialize " + o.getClass().getName(), e);
    }
  }

  private static Object fromBytes(byte[] bytes) throws SQLException {
    if (bytes == null) {
      return null;
    }
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      // A stored struct whose class has since changed incompatibly fails here as SQLException.
      return ois.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new SQLException("cannot read a stored struct", e);
    }
  }
}
