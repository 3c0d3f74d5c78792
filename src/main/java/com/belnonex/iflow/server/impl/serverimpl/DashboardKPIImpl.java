package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIThresholdStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.intf.DashboardKPI;

import java.util.Hashtable;

/**
 * The dashboard over the database. Times are in milliseconds, averages over the instances they
 * name (0 when there are none):
 * <ul>
 * <li>an activity waits from the creation of its work items until they are done: its wait time
 * is the age of the open work items of the activity definition;</li>
 * <li>an activity's cycle time runs from the first event it received to the last one it (or an
 * arrow leaving it) sent, for the activity instances that sent one (History);</li>
 * <li>a process waits while it is not finished (closed, completed or aborted): its wait time is
 * the age of the open instances of the plan; its cycle time runs from creation to closing.</li>
 * </ul>
 */
public class DashboardKPIImpl implements DashboardKPI
{
	/** The instance states that end a process (ProcessInstance.state). */
	private static final String FINISHED_STATES = "(8, 9, 11)";

	private static DebugLog dLog = new DebugLog("DashboardKPI:");

	private DbServiceSR db;

	public DashboardKPIImpl(DbServiceSR dbService)
	{
		db = dbService;
	}

	public long getActivityWaitTime(long actDefId) throws ServerOperationFailed
	{
		// One row per open work item, so an activity instance with several open work items weighs
		// more in the average.
		return averageAge("WorkItem wi JOIN ActivityInstance ai ON ai.activityInstanceId = wi.activityInstanceId",
			"wi.createdTime", new CriteriaStruct[] {activity(actDefId)});
	}

	public long getNoOfActivitiesWaiting(long actDefId) throws ServerOperationFailed
	{
		// Counts activity instances that have at least one work item. An instance with several
		// work items counts once.
		return count("ActivityInstance ai", new CriteriaStruct[] {activity(actDefId),
			new CriteriaStruct("ai.activityInstanceId", "IN", "(SELECT activityInstanceId FROM WorkItem)")});
	}

	public long getActivityCycleTime(long actDefId) throws ServerOperationFailed
	{
		return activityCycleTime(activity(actDefId));
	}

	public long getProcessWaitTime(long procDefId) throws ServerOperationFailed
	{
		// Averages the age of the unfinished instances of the plan, or gives 0 when there are
		// none.
		return averageAge("ProcessInstance", "createdTime", new CriteriaStruct[] {plan(procDefId), open()});
	}

	public long getNoOfProcessesWaiting(long procDefId) throws ServerOperationFailed
	{
		return count("ProcessInstance", new CriteriaStruct[] {plan(procDefId), open()});
	}

	public long getProcessCycleTime(long procDefId) throws ServerOperationFailed
	{
		return processCycleTime(plan(procDefId));
	}

	public long getAvgTimeAllActivity() throws ServerOperationFailed
	{
		// With no criteria it averages over every activity instance of every plan.
		return activityCycleTime(null);
	}

	public long getAvgTimeAllProcesses() throws ServerOperationFailed
	{
		return processCycleTime(null);
	}

	public long getAllProcessesWaiting() throws ServerOperationFailed
	{
		return count("ProcessInstance", new CriteriaStruct[] {open()});
	}

	/** @return plan id (Long) to plan name, of every plan */
	public Hashtable getAllTemplates() throws ServerOperationFailed
	{
		return idsToLabels("ProcessDefinition", "processDefinitionId", null, 22066);
	}

	/** @return activity definition id (Long) to activity name, of the plan's activities */
	public Hashtable getAllActivities(long procDefId) throws ServerOperationFailed
	{
		return idsToLabels("ActivityDefinition", "activityDefinitionId",
			new CriteriaStruct[] {new CriteriaStruct("processDefinitionId", "=", Long.toString(procDefId))}, 22065);
	}

	/** Stores the KPI; its ids and those of its thresholds and responses are set (UserAgentImpl.addKPI). */
	public void addKPI(KPIDefinitionStruct kpiDefStruct) throws ServerOperationFailed
	{
		// The figure is checked before storing, so an unknown figure is never stored.
		try {
			checkFigure(kpiDefStruct.figure);
			db.createKPIDefinition(kpiDefStruct);
		}
		catch (Exception e) {
			// Every failure, the figure check included, is wrapped under one code and logged with
			// the KPI id.
			throw failed(22067, e, kpiDefStruct.kpiId);
		}
	}

	public KPIDefinitionStruct[] getKPIThresholdDefs() throws ServerOperationFailed
	{
		try {
			return db.getKPIDefinitions();
		}
		catch (Exception e) {
			throw failed(22068, e, -1);
		}
	}

	/** Replaces the stored KPI; thresholds and responses without an id (0) get one. */
	public void updateKPIDef(KPIDefinitionStruct kpiDefStruct) throws ServerOperationFailed
	{
		try {
			checkFigure(kpiDefStruct.figure);
			// The update is a delete and then a create. An id with no stored KPI fails here,
			// before anything is created.
			if (!db.deleteKPIDefinition(kpiDefStruct.kpiId))
				throw new ServerOperationFailed(22068, Long.toString(kpiDefStruct.kpiId));
			for (int i = 0; kpiDefStruct.thresholds != null && i < kpiDefStruct.thresholds.length; i++) {
				KPIThresholdStruct t = kpiDefStruct.thresholds[i];
				// A threshold with a positive id keeps it; the rest get a new object id.
				if (t.thresholdId <= 0)
					t.thresholdId = db.getNextObjectId(null);
				// Every child is linked again to this KPI and its threshold before the create,
				// whatever ids the caller left in them.
				t.kpiId = kpiDefStruct.kpiId;
				for (int j = 0; t.responses != null && j < t.responses.length; j++) {
					if (t.responses[j].responseId <= 0)
						t.responses[j].responseId = db.getNextObjectId(null);
					t.responses[j].thresholdId = t.thresholdId;
				}
			}
			db.createKPIDefinition(kpiDefStruct);
		}
		catch (Exception e) {
			throw failed(22069, e, kpiDefStruct.kpiId);
		}
	}

	public void deleteKPIDef(long kpiId) throws ServerOperationFailed
	{
		try {
			if (!db.deleteKPIDefinition(kpiId))
				throw new ServerOperationFailed(22068, Long.toString(kpiId));
		}
		catch (Exception e) {
			throw failed(22070, e, kpiId);
		}
	}

	/** @return the current value of the figure the KPI watches */
	public long getKPIValue(long kpiId) throws ServerOperationFailed
	{
		// Reads every definition to find one. An unknown id fails after the loop.
		KPIDefinitionStruct[] kpis = getKPIThresholdDefs();
		for (int i = 0; i < kpis.length; i++) {
			if (kpis[i].kpiId != kpiId)
				continue;
			long id = kpis[i].objectId;
			// Figures 0 to 2 treat objectId as an activity definition id, and 3 to 5 as a plan id.
			// Figures 6 to 8 ignore it. Figure 8, and any figure stored without the check, reach
			// default.
			switch (kpis[i].figure) {
				case 0: return getActivityWaitTime(id);
				case 1: return getNoOfActivitiesWaiting(id);
				case 2: return getActivityCycleTime(id);
				case 3: return getProcessWaitTime(id);
				case 4: return getNoOfProcessesWaiting(id);
				case 5: return getProcessCycleTime(id);
				case 6: return getAvgTimeAllActivity();
				case 7: return getAvgTimeAllProcesses();
				default: return getAllProcessesWaiting();
			}
		}
		// When no KPI has that id, the failure is wrapped and logged like the others.
		throw failed(22071, new ServerOperationFailed(22068, Long.toString(kpiId)), kpiId);
	}

	private static void checkFigure(int figure) throws ServerOperationFailed
	{
		// 0 to 8 are the figures getKPIValue knows, with 8 as its default branch.
		if (figure < 0 || figure > 8)
			throw new ServerOperationFailed(19508, "figure " + figure);
	}

	private static CriteriaStruct activity(long actDefId)
	{
		return new CriteriaStruct("ai.activityDefinitionId", "=", Long.toString(actDefId));
	}

	private static CriteriaStruct plan(long procDefId)
	{
		return new CriteriaStruct("processDefinitionId", "=", Long.toString(procDefId));
	}

	private static CriteriaStruct open()
	{
		// FINISHED_STATES is a list in parentheses and goes into NOT IN as it is.
		return new CriteriaStruct("state", "NOT IN", FINISHED_STATES);
	}

	private long count(String dbObjects, CriteriaStruct[] where) throws ServerOperationFailed
	{
		try {
			return db.estimateCount(dbObjects, where);
		}
		catch (Exception e) {
			throw failed(22065, e, -1);
		}
	}

	/** @return the average of now minus the time column over the rows */
	private long averageAge(String dbObjects, String timeColumn, CriteriaStruct[] where) throws ServerOperationFailed
	{
		// now is read once, so every row is aged against the same instant. Rows created 1000 and
		// 3000 ms ago give 2000.
		long now = System.currentTimeMillis();
		long[][] rows = longs(dbObjects, new String[] {timeColumn}, where);
		long sum = 0;
		for (int i = 0; i < rows.length; i++)
			sum += now - rows[i][0];
		// Integer division truncates. No rows gives 0 instead of a division by zero.
		return rows.length == 0 ? 0 : sum / rows.length;
	}

	private long processCycleTime(CriteriaStruct planCriteria) throws ServerOperationFailed
	{
		// Only instances with a positive closedTime count toward the cycle time.
		CriteriaStruct closed = new CriteriaStruct("closedTime", ">", "0");
		return averageSpan("ProcessInstance", "createdTime", "closedTime",
			planCriteria == null ? new CriteriaStruct[] {closed} : new CriteriaStruct[] {planCriteria, closed});
	}

	/** From the first event an activity instance received to the last one it or its outgoing arrows sent. */
	private long activityCycleTime(CriteriaStruct activityCriteria) throws ServerOperationFailed
	{
		String type = Integer.toString(DbObjectTypeEnum.ActivityType.value());
		String arrow = Integer.toString(DbObjectTypeEnum.ArrowType.value());
		// The derived table is aliased ai, so the activity() criterion applies to it. startTime is
		// the earliest History row the instance consumed. endTime is the latest row it or an arrow
		// instance leaving it produced. Either is NULL when there is no such row.
		String spans = "(SELECT ai.activityInstanceId, ai.activityDefinitionId,"
			+ " (SELECT MIN(h.createdTime) FROM History h WHERE h.consumerType = " + type
			+ " AND h.consumerId = ai.activityInstanceId) AS startTime,"
			+ " (SELECT MAX(h.createdTime) FROM History h WHERE (h.producerType = " + type
			+ " AND h.producerId = ai.activityInstanceId) OR (h.producerType = " + arrow + " AND h.producerId IN"
			+ " (SELECT arrowInstanceId FROM ArrowInstance WHERE srcActivityInstanceId = ai.activityInstanceId)))"
			+ " AS endTime FROM ActivityInstance ai) ai";
		// Instances with no History at either end are left out here, before longs would drop their
		// null columns.
		CriteriaStruct done = new CriteriaStruct("ai.endTime", "IS NOT", "NULL");
		CriteriaStruct started = new CriteriaStruct("ai.startTime", "IS NOT", "NULL");
		return averageSpan(spans, "ai.startTime", "ai.endTime", activityCriteria == null
			? new CriteriaStruct[] {done, started} : new CriteriaStruct[] {activityCriteria, done, started});
	}

	private long averageSpan(String dbObjects, String from, String to, CriteriaStruct[] where)
		throws ServerOperationFailed
	{
		// Spans of 4000 and 6000 ms average to 5000.
		long[][] rows = longs(dbObjects, new String[] {from, to}, where);
		long sum = 0;
		for (int i = 0; i < rows.length; i++)
			sum += rows[i][1] - rows[i][0];
		return rows.length == 0 ? 0 : sum / rows.length;
	}

	/** @return the rows of the projected number columns; rows with a null are left out */
	private long[][] longs(String dbObjects, String[] project, CriteriaStruct[] where) throws ServerOperationFailed
	{
		try {
			IteratorSet set = db.getIteratorValues(dbObjects, project, -1, -1, null, where);
			java.util.Vector rows = new java.util.Vector();
			for (int i = 0; i < set.rows.length; i++) {
				long[] row = new long[project.length];
				boolean complete = true;
				for (int j = 0; j < row.length; j++) {
					// One null column drops the whole row, so the averages count complete rows
					// only. A value that is not numeric fails Long.parseLong and is wrapped below.
					if (set.rows[i][j].value == null)
						complete = false;
					else
						row[j] = Long.parseLong(set.rows[i][j].value);
				}
				if (complete)
					rows.addElement(row);
			}
			long[][] result = new long[rows.size()][];
			rows.copyInto(result);
			return result;
		}
		catch (Exception e) {
			throw failed(22064, e, -1);
		}
	}

	private Hashtable idsToLabels(String table, String idColumn, CriteriaStruct[] where, int code)
		throws ServerOperationFailed
	{
		try {
			IteratorSet set = db.getIteratorValues(table, new String[] {idColumn, "label"}, -1, -1, null, where);
			Hashtable result = new Hashtable();
			for (int i = 0; i < set.rows.length; i++) {
				String label = set.rows[i][1].value;
				// Null labels become "" because Hashtable rejects null values. A later row with
				// the same id replaces the earlier one.
				result.put(Long.valueOf(set.rows[i][0].value), label == null ? "" : label);
			}
			return result;
		}
		catch (Exception e) {
			throw failed(code, e, -1);
		}
	}

	private static ServerOperationFailed failed(int code, Exception e, long kpiId)
	{
		// Every failure is logged once here before it is thrown. A kpiId of -1 marks calls that
		// are not about one KPI.
		ServerOperationFailed sof = new ServerOperationFailed(code, e);
		dLog.prn(0, "KPI " + kpiId + ": " + sof);
		return sof;
	}
}
