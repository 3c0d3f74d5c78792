package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

/**
 * The server's timers: the timer types by type id (Long of TimerTypeEnum value), the timer
 * instances (rows of TimerInstance, written by createEvent) and their clock. A timer instance
 * posted to the engine (SrvrUtils.postTimerInstance) waits in memory until its time; then, in one
 * transaction, its __TimerEvent is written to the History (isHandled 0) and posted to the flow
 * engine, addressed to the activity or process instance that set the timer, and the timer
 * instance is marked fired (isHandled 1). A timer instance retired meanwhile (its activity closed,
 * or its process ended: isHandled 1) is dropped. What waits in memory is lost when the server stops: start schedules again the timer
 * instances of this server that have not fired.
 */
public class TimerEngine {

    /** The event a timer posts when it fires. */
    static final String TIMER_EVENT = "__TimerEvent";

    /** The container's JTA transaction manager in its JNDI. */
    private static final String TRANSACTION_MANAGER = "java:comp/TransactionManager";

    private static DebugLog dLog = new DebugLog("TimerEngine");

    /**
     * The keys must be Long: a lookup with an Integer of the same value finds nothing.
     */
    public Hashtable timerTypes = new Hashtable();

    /** The clock the waiting timers are scheduled on (made on first use). */
    private ScheduledExecutorService clock;

    public TimerEngine() {
        timerTypes.put(new Long(TimerTypeEnum.ActivityTimer.value()), new ActivityTimerType());
        timerTypes.put(new Long(TimerTypeEnum.ProcessTimer.value()), new ProcessTimerType());
    }

    /** Stores the timer instance of a timed event and returns the struct to schedule. */
    public static TimerInstanceStruct createEvent(TimedEvent event, DbServiceSR dbs) throws ServerOperationFailed {
        TimerInstanceStruct tis = event.updateDBObject();
        try {
            // The row is stored with this server's name, so only this server's start schedules it
            // again.
            dbs.createTimerInstance(tis, SystemEnvironment.vServerName);
        } catch (DbOperationFailed dof) {
            ServerOperationFailed sof = new ServerOperationFailed(10446, dof);
            dLog.prn(0, "createEvent: " + sof);
            throw sof;
        }
        return tis;
    }

    /**
     * Schedules the timer instances (TimerInstanceStruct). Inside a transaction they are
     * scheduled when it commits (and not at all when it rolls back), as their rows are written
     * in it.
     */
    public void post(Vector timers) {
        // A copy, so the caller's later changes to the vector do not reach the commit callback.
        final Vector posted = new Vector(timers);
        TransactionManager tm = transactionManager();
        try {
            // Only an active transaction defers scheduling; any other status, or no transaction
            // manager, schedules at once.
            if (tm != null && tm.getStatus() == Status.STATUS_ACTIVE) {
                tm.getTransaction().registerSynchronization(new Synchronization() {
                    public void beforeCompletion() {
                    }

                    public void afterCompletion(int status) {
                        // A rollback removes the rows, so nothing is scheduled for them.
                        if (status == Status.STATUS_COMMITTED)
                            scheduleAll(posted);
                    }
                });
                return;
            }
        } catch (Exception e) {
            dLog.prn(0, "post: no transaction to wait for, scheduled at once: " + e);
        }
        scheduleAll(posted);
    }

    private void scheduleAll(Vector timers) {
        for (int i = 0; i < timers.size(); i++)
            schedule((TimerInstanceStruct) timers.elementAt(i));
    }

    /**
     * Synchronized because commit callbacks arrive on other threads and start replaces the clock.
     */
    private synchronized void schedule(TimerInstanceStruct tis) {
        if (clock == null)
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "TimerEngine");
                t.setDaemon(true);
                return t;
            });
        // Only the id is captured; fire reads the row again, so a timer retired after scheduling
        // is seen.
        final long timerInstanceId = tis.timerInstanceId;
        // A time already past gives delay 0 and fires at once, as after a restart.
        long delay = Math.max(0, tis.realTimeInMillis - System.currentTimeMillis());
        clock.schedule(() -> fire(timerInstanceId), delay, TimeUnit.MILLISECONDS);
        if (DebugLog.TRACE_INF)
            dLog.prn("timer " + timerInstanceId + " fires in " + delay + " ms");
    }

    /**
     * (Re)starts the clock as at the server's start: what waited in memory is dropped and the
     * timer instances of this server that have not fired (isHandled 0, or 6 after a fail-over)
     * are read from the database and scheduled again.
     */
    public synchronized void start() throws ServerOperationFailed {
        if (clock != null)
            clock.shutdownNow();
        clock = null;
        DbServiceSR dbs = LookupService.getDbService();
        try {
            String[] project = {"timerInstanceId"};
            OrderByStruct[] orderBy = {new OrderByStruct("timerInstanceId", true)};
            // 6 marks timers left over from a fail-over; they are scheduled like those at 0.
            CriteriaStruct[] where = {new CriteriaStruct("isHandled", "IN", "(6,0)"),
                new CriteriaStruct("serverName", "=", "'" + SystemEnvironment.vServerName.replace("'", "''") + "'")};
            long next = 0;
            // Pages of up to 100 ids, each page starting after the last id read; an empty page
            // ends the loop.
            IteratorSet rows = dbs.getIteratorValues("TimerInstance", project, next, 100, orderBy, where);
            while (rows.rows.length > 0) {
                for (int i = 0; i < rows.rows.length; i++) {
                    long id = Long.parseLong(rows.rows[i][0].value);
                    schedule(dbs.getTimerInstance(id));
                    next = id + 1;
                }
                rows = dbs.getIteratorValues("TimerInstance", project, next, 100, orderBy, where);
            }
        } catch (DbOperationFailed dof) {
            ServerOperationFailed sof = new ServerOperationFailed(10442, dof);
            dLog.prn(0, "start: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /** Fires the timer instance: its __TimerEvent with its History row, in one transaction. */
    void fire(long timerInstanceId) {
        TransactionManager tm = transactionManager();
        DbServiceSR dbs = null;
        try {
            if (tm != null)
                tm.begin();
            dbs = LookupService.getDbService();
            TimerInstanceStruct tis = dbs.getTimerInstance(timerInstanceId);
            // Anything but 0 or 6 is retired and is dropped without firing.
            if (tis.isHandled != 0 && tis.isHandled != 6) {
                if (DebugLog.TRACE_INF)
                    dLog.prn("timer " + timerInstanceId + " was retired (" + tis.isHandled + ")");
            } else {
                TWFEvent evt = new TWFEvent();
                evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);
                evt.eventType = TIMER_EVENT;
                evt.eventCode = 0;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                // The event happens when the timer was due; a repeating timer counts from it.
                evt.timeStamp = tis.realTimeInMillis;
                evt.responsible = "__process";
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_TIMERTYPE;
                evt.producerId = tis.timerInstanceId;
                evt.consumerType = tis.producerType;
                // responsible holds the consumer id as text; a non-number throws, and the
                // transaction is rolled back.
                evt.consumerId = Long.parseLong(tis.responsible);
                evt.processInstanceId = tis.processInstanceId;
                dbs.createHistory(evt.getDBObj());
                // Marked fired in the same transaction as the History row, so a rollback leaves
                // the timer unfired for the next start.
                dbs.updatePFisHandled(DbObjectTypeEnum.TimerInstance, timerInstanceId, 1);
                SrvrUtils.sendObjectMessage(new TWFEvent[] {evt});
            }
            // Released before commit; dbs is set to null so the catch does not release it a second
            // time.
            LookupService.releaseConnectionLogErrors(dbs);
            dbs = null;
            if (tm != null)
                tm.commit();
        } catch (Exception e) {
            // The failure is only logged; with a transaction the row stays unfired, and only the
            // next start schedules it again.
            LookupService.releaseConnectionLogErrors(dbs);
            ServerOperationFailed sof = new ServerOperationFailed(10441, e, Long.toString(timerInstanceId));
            dLog.prn(0, "fire: " + sof);
            try {
                // There is nothing to roll back when begin failed or none was begun.
                if (tm != null && tm.getTransaction() != null)
                    tm.rollback();
            } catch (Exception re) {
                dLog.prn(0, "fire: rollback failed: " + re);
            }
        }
    }

    /** @return the container's transaction manager, null where there is none */
    private static TransactionManager transactionManager() {
        try {
            InitialContext ic = new InitialContext();
            try {
                return (TransactionManager) ic.lookup(TRANSACTION_MANAGER);
            } finally {
                // The context is closed whether or not the lookup worked.
                ic.close();
            }
        } catch (NamingException e) {
            // A naming failure means no transaction: callers then work and schedule without one.
            return null;
        }
    }

    /**
     * @return the timers of the process instance, its own and its activity instances', that have
     *         not fired yet (isHandled 0), as TimedEvents
     */
    public Enumeration getProcessTimers(long processInstanceId, DbServiceSR dbs) throws ServerOperationFailed {
        Vector result = new Vector();
        try {
            ProcessInstanceStruct pis = dbs.getProcessInstanceStruct(processInstanceId);
            // An unknown instance fails with 10448.
            if (pis == null)
                throw new ServerOperationFailed(10448, Long.toString(processInstanceId));
            // The instance's timers are all the timer instances of the process, those of its
            // activities among them.
            addUnhandled(pis.timers, result);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10008, dof);
        }
        return result.elements();
    }

    private static void addUnhandled(TimerInstanceStruct[] timers, Vector out) {
        for (int i = 0; timers != null && i < timers.length; i++) {
            TimerInstanceStruct tis = timers[i];
            // Only isHandled 0 is kept here; 6 and retired timers are skipped.
            if (tis.isHandled != 0)
                continue;
            TimedEvent te = new TimedEvent();
            te.timerInstanceId = tis.timerInstanceId;
            te.timerDefinitionId = tis.timerDefinitionId;
            te.timerTypeId = tis.timerTypeId;
            te.realTimeInMillis = tis.realTimeInMillis;
            te.deltaTimeInMillis = tis.deltaTimeInMillis;
            te.timestamp = tis.timestamp;
            te.producerId = tis.producerId;
            te.consumerId = tis.consumerId;
            te.processInstanceId = tis.processInstanceId;
            te.eventType = tis.eventType;
            te.responsible = tis.responsible;
            te.eventCode = tis.eventCode;
            te.isHandled = tis.isHandled;
            te.producerType = tis.producerType;
            te.consumerType = tis.consumerType;
            out.addElement(te);
        }
    }
}
