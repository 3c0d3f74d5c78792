package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ProcessFlags;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.ProcessTimerType;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Vector;

/**
 * The process type: handles the events sent to a process instance.
 * <ul>
 * <li>"__Start" (instance created, state 3): the Start node of the instance handles it; the
 * instance runs (state 7) and its plan's process timers start (ProcessTimerType).</li>
 * <li>"__TimerEvent" (a process timer is due): the timer's tasks run, and a repeating timer is
 * set again; for an ended instance it is stale (History isHandled 2).</li>
 * <li>"__Close:label" (from an Exit node or a process timer's complete task): the instance closes
 * (state 8): the work items left are deleted, the activities still active or waiting are closed,
 * its process timers retired (isHandled 1), a parent waiting for it as
 * sub-process gets "__Complete", and the observers in its parent process URI (a remote
 * sub-process's caller) are told with the label (ActivityType.notifyObservers).</li>
 * <li>"__Abort": as close, in state 11; a parent sub-process activity gets "__SubProcessAbort".</li>
 * <li>"__Suspend" / "__Resume": running (7) to suspended (12) and back.</li>
 * <li>"__Terminate": see terminate.</li>
 * </ul>
 * An event that finds the instance no longer in the state it asks to leave (a second start,
 * suspend or resume, a close or abort of an ended instance, a close of one in error) changes
 * nothing: the user agent's operations have checked the state when they queued it.
 */
public class ProcessType extends WFElement {

    /** State of a process instance that is created and not started yet. */
    public static final int CREATED = 3;
    /** State of an aborted process instance. */
    public static final int ABORTED = 11;

    private static final int RUNNING = ProcessInstanceStatesEnum.PisRunning.value();
    private static final int CLOSED = ProcessInstanceStatesEnum.PisClosed.value();
    private static final int SUSPENDED = ProcessInstanceStatesEnum.PisSuspend.value();
    private static final int ERROR = ProcessInstanceStatesEnum.PisError.value();

    private DebugLog dLog = new DebugLog("ProcessType");

    /**
     * One Start node object handles the start of every instance; the event names the Start
     * activity instance.
     */
    private ActivityType startNode = new Start("Start", ActivityTypeEnum.StartNode.value(), "Start",
            false, false, false);

    public ProcessType(String name, int type) {
        super(name, type);
    }

    /**
     * Handles one event sent to the process instance event.procInst.
     *
     * @return what the step produced
     */
    public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection) throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("handleEvent(" + event.eventType + ") process instance " + event.processInstanceId);
        ProcessInstanceER procInst = event.procInst;
        String type = event.eventType;
        EventSet result = new EventSet();
        // The state is read once, before any branch changes it.
        long state = procInst.getState();
        if ("__Start".equals(type)) {
            if (state == CREATED) {
                // The set returned by start replaces result, and the timers and the state
                // notification join it. The timers are set only if the Start node handled the
                // event without an error.
                result = start(event, dbConnection);
                startTimers(procInst, dbConnection, result);
                notifyState(procInst, result);
            }
        } else if ("__TimerEvent".equals(type)) {
            // A timer that comes due for an ended instance is stale: it gets isHandled 2, and the
            // early return keeps that from being overwritten with 1 below.
            if (state == CLOSED || state == ABORTED || state == ERROR) {
                event.isHandled = 2;
                return result;
            }
            fireTimer(event, dbConnection, result);
        } else if (type.startsWith("__Close")) {
            // An instance in error is not closed.
            if (state != CLOSED && state != ABORTED && state != ERROR)
                finish(event, dbConnection, CLOSED, "__Complete", result);
        } else if ("__Abort".equals(type)) {
            // Unlike close, abort also takes an instance in error: it moves to state 11 and a
            // waiting parent gets "__SubProcessAbort".
            if (state != CLOSED && state != ABORTED)
                finish(event, dbConnection, ABORTED, "__SubProcessAbort", result);
        } else if ("__Suspend".equals(type)) {
            if (state == RUNNING) {
                procInst.setProcessState(SUSPENDED);
                notifyState(procInst, result);
            }
        } else if ("__Resume".equals(type)) {
            if (state == SUSPENDED) {
                procInst.setProcessState(RUNNING);
                notifyState(procInst, result);
            }
        } else if ("__Terminate".equals(type)) {
            // There is no state check: terminate puts an instance in any state, even a closed one,
            // into error. event.procInst is set here, so the caller writes the instance.
            result = terminate(event, dbConnection, type);
        } else {
            // An unknown event type fails with 10545 and stays unhandled.
            throw new ServerOperationFailed(10545, type);
        }
        // Events that found nothing to change are marked handled too.
        event.isHandled = 1;
        return result;
    }

    /** The Start node of the instance handles "__Start". */
    private EventSet start(TWFEvent event, DbServiceSR dbConnection) throws ServerOperationFailed {
        ActivityInstanceStruct[] ais = event.procInst.getAllDetails(null).activities;
        for (int i = 0; ais != null && i < ais.length; i++) {
            if (ais[i].getTypeId() == ActivityTypeEnum.StartNode.value()) {
                TWFEvent startEvt = new TWFEvent();
                // The copy keeps the incoming History id, so no new History row is written for the
                // hand-off.
                startEvt.historyId = event.historyId;
                startEvt.eventType = event.eventType;
                startEvt.eventCode = event.eventCode;
                startEvt.eventData = event.eventData;
                startEvt.timeStamp = event.timeStamp;
                startEvt.responsible = event.responsible;
                startEvt.producerType = event.producerType;
                startEvt.producerId = event.producerId;
                startEvt.consumerType = WFElement.METATYPE_ACTIVITY;
                startEvt.consumerId = ais[i].getActivityInstanceId();
                startEvt.processInstanceId = event.processInstanceId;
                startEvt.procInst = event.procInst;
                startEvt.inTxn = event.inTxn;
                // Only the first Start node found handles the event.
                return startNode.handleEvent(startEvt, dbConnection);
            }
        }
        // A plan without a Start node fails with 10215.
        throw new ServerOperationFailed(10215, "Start");
    }

    /**
     * Ends the instance in the given state: deletes the work items left, closes the activities
     * that are active or waiting, and sends parentEvent to the parent's activity that waits for
     * this instance as its sub-process (none is sent from an error).
     */
    private void finish(TWFEvent event, DbServiceSR dbConnection, int endState, String parentEvent,
            EventSet result) throws ServerOperationFailed {
        ProcessInstanceER procInst = event.procInst;
        procInst.deleteProcessWorkItems();
        retireTimers(procInst, dbConnection);
        ActivityInstanceStruct[] ais = procInst.getAllDetails(null).activities;
        for (int i = 0; ais != null && i < ais.length; i++) {
            // Activities in state 3 or 4 (active or waiting) go to 5; activities in other states
            // keep theirs.
            if (ais[i].getState() == 3 || ais[i].getState() == 4) {
                procInst.setActivityState(ais[i].getActivityInstanceId(), 5);
                AINotificationData aind = new AINotificationData();
                aind.eventType = NotificationTypeEnum.StateChange.value();
                aind.eventClass = NotificationClassEnum.ActivityInstance.value();
                aind.activityInstanceId = ais[i].getActivityInstanceId();
                aind.processInstanceId = ais[i].getProcessInstanceId();
                aind.activityInstanceState = 5L;
                NotificationInfo ni = new NotificationInfo();
                ni.data = aind;
                result.addNotificationEvent(ni);
            }
        }
        procInst.setProcessState(endState);
        ProcessInstanceStruct pis = procInst.getAllDetails(null);
        // An error sets no closed time, and an instance that already has a closed time keeps the
        // first one.
        if (endState != ERROR && pis.closedTime <= 0)
            procInst.setClosedTime(System.currentTimeMillis());
        notifyState(procInst, result);
        // parentEvent is null only from terminate, so a parent is never told of an error. An
        // instance with no parent (parentId 0 or less) skips this step.
        if (parentEvent != null && pis.parentId > 0)
            notifyParent(event, pis, parentEvent, dbConnection, result);
        // Observers hear only of a close. The option is what follows the first ":": "__Close:Done"
        // gives "Done". A bare "__Close" has no ":", so indexOf gives -1 and the whole "__Close"
        // is passed.
        if (endState == CLOSED)
            ActivityType.notifyObservers(procInst, event.eventType.substring(event.eventType.indexOf(':') + 1));
    }

    private void notifyParent(TWFEvent event, ProcessInstanceStruct child, String parentEvent,
            DbServiceSR dbConnection, EventSet result) throws ServerOperationFailed {
        ProcessInstanceER parent = LookupService.getProcessInstance(child.parentId);
        ActivityInstanceStruct[] ais = parent.getAllDetails(null).activities;
        for (int i = 0; ais != null && i < ais.length; i++) {
            ActivityInstanceStruct ai = ais[i];
            boolean subProcessNode = ai.getTypeId() == ActivityTypeEnum.SubProcessNode.value();
            // An activity that started the child from a work item takes any event as its end,
            // so it is told only of a completion.
            boolean workItemNode = ai.getTypeId() == ActivityTypeEnum.ActivityNode.value()
                    && "__Complete".equals(parentEvent);
            // Only an activity that recorded this child as its sub-process and is still waiting
            // (state 4) is told. The loop does not stop at the first match, so every such activity
            // gets the event.
            if (ai.getSubProcessInstanceId() != child.processInstanceId || ai.getState() != 4
                    || !(subProcessNode || workItemNode))
                continue;
            TWFEvent evt = new TWFEvent();
            evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbConnection);
            evt.eventType = parentEvent;
            evt.eventCode = 0;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = System.currentTimeMillis();
            evt.responsible = "__process";
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = child.processInstanceId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = ai.getActivityInstanceId();
            // procInst stays unset: the event belongs to the parent instance, not the one in this
            // step.
            evt.processInstanceId = child.parentId;
            try {
                // The History row is written before the event is queued; a database failure fails
                // with 10010.
                dbConnection.createHistory(evt.getDBObj());
            } catch (DbOperationFailed dof) {
                throw new ServerOperationFailed(10010, dof);
            }
            result.addEnactmentEvent(evt);
        }
    }

    /** Sets the process timers of the instance's plan, from now; a timer without a time does not run. */
    private static void startTimers(ProcessInstanceER procInst, DbServiceSR dbConnection, EventSet result)
            throws ServerOperationFailed {
        // The flags are checked before the plan's timer definitions are loaded.
        if (!ProcessFlags.hasTimers(procInst.getAllDetails(null).flags))
            return;
        ProcessTimerDefinitionStruct[] timers = procInst.getProcessDefinition().getAllDetails(null).timerDefinitions;
        NameValueStruct[] data = processData(procInst, dbConnection);
        for (int i = 0; i < timers.length; i++) {
            // A null result means the timer has no time, so it is not set.
            TimedEvent te = timerType().resolveTimerTime(timers[i], data);
            if (te != null)
                setTimer(te, timers[i], procInst, dbConnection, result);
        }
    }

    /** A process timer is due: its tasks run, and a repeating one is set again. */
    private static void fireTimer(TWFEvent event, DbServiceSR dbConnection, EventSet result)
            throws ServerOperationFailed {
        ProcessInstanceER procInst = event.procInst;
        long timerDefinitionId;
        try {
            // The due event's producerId names the timer instance; that instance's definition id
            // selects the plan's timer below.
            timerDefinitionId = dbConnection.getTimerInstance(event.producerId).timerDefinitionId;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10456, dof);
        }
        ProcessTimerDefinitionStruct[] timers = procInst.getProcessDefinition().getAllDetails(null).timerDefinitions;
        for (int i = 0; timers != null && i < timers.length; i++) {
            if (timers[i].timerDefinitionId != timerDefinitionId)
                continue;
            // resolveTimerTask runs the timer's tasks into result and returns a next time only
            // when the timer is to run again.
            TimedEvent next = timerType().resolveTimerTask(timers[i], processData(procInst, dbConnection), event, result);
            if (next != null)
                setTimer(next, timers[i], procInst, dbConnection, result);
            // Only the first definition with that id is run.
            return;
        }
        throw new ServerOperationFailed(10456, "process timer " + timerDefinitionId);
    }

    /** Stores the timer instance of the process timer and hands it to the timer engine with result. */
    private static void setTimer(TimedEvent te, ProcessTimerDefinitionStruct timer, ProcessInstanceER procInst,
            DbServiceSR dbConnection, EventSet result) throws ServerOperationFailed {
        long piId = procInst.getAllDetails(null).processInstanceId;
        // Each setting gets a new timer instance id, so a repeating timer fires as a fresh
        // instance each time.
        te.timerInstanceId = LookupService.getDbObjectId(DbObjectTypeEnum.TimerInstance, dbConnection);
        te.timerDefinitionId = timer.timerDefinitionId;
        te.eventType = "__TimerEvent";
        te.eventData = WFElement.DEFAULT_BINARY_DATA;
        te.producerType = WFElement.METATYPE_PROCESS;
        te.producerId = piId;
        te.consumerType = WFElement.METATYPE_TIMERTYPE;
        // The timer instance is its own consumer; its producer is the process instance.
        te.consumerId = te.timerInstanceId;
        te.isHandled = 0;
        te.timestamp = System.currentTimeMillis();
        // responsible holds the process instance id as text.
        te.responsible = Long.toString(piId);
        te.processInstanceId = piId;
        result.addTimerEvent(TimerEngine.createEvent(te, dbConnection));
    }

    /** Retires the process timers of the instance that have not fired (only one with timers has any). */
    private static void retireTimers(ProcessInstanceER procInst, DbServiceSR dbConnection)
            throws ServerOperationFailed {
        if (!ProcessFlags.hasTimers(procInst.getAllDetails(null).flags))
            return;
        TimerStatusAtt[] timers = procInst.getProcessTimers(null);
        try {
            for (int i = 0; i < timers.length; i++) {
                // Only timers not bound to an activity (activityInstanceId -1) that have not fired
                // (isHandled 0) are retired; activity timers are left alone.
                if (timers[i].activityInstanceId == -1 && timers[i].isHandled == 0)
                    dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, timers[i].timerInstanceId, 1);
            }
        } catch (DbOperationFailed dof) {
            // A database failure stops the loop with 10441.
            throw new ServerOperationFailed(10441, dof);
        }
    }

    /** The values of the instance's process data, which a timer's time may name. */
    private static NameValueStruct[] processData(ProcessInstanceER procInst, DbServiceSR dbConnection)
            throws ServerOperationFailed {
        try {
            DataSetDefinitionElementStruct[] elements =
                    dbConnection.getProcessDataSetDefinition(procInst.getProcDefId()).elements;
            // Every item the plan's data set defines is read, so a timer's time can name any of
            // them.
            String[] names = new String[elements.length];
            for (int i = 0; i < names.length; i++)
                names[i] = elements[i].name;
            return procInst.getProcessDataSetElements(names);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10456, dof);
        }
    }

    private static ProcessTimerType timerType() {
        // The key must be a Long: Long.equals never matches an Integer of the same value.
        return (ProcessTimerType) ServerEnvServices.te.timerTypes.get(new Long(TimerTypeEnum.ProcessTimer.value()));
    }

    private static void notifyState(ProcessInstanceER procInst, EventSet result) throws ServerOperationFailed {
        ProcessInstanceStruct pis = procInst.getAllDetails(null);
        result.addNotificationEvent(SrvrUtils.notificationOf(pis, NotificationTypeEnum.StateChange.value()));
    }

    /**
     * Puts the process instance of event into error (state 10): its work items are deleted and
     * its active activities closed. When event carries no live instance (procInst null), the
     * instance is loaded and written back here, and what it leaves to post is in the result;
     * otherwise the caller writes it.
     *
     * @param reason why, for the log
     */
    public EventSet terminate(TWFEvent event, DbServiceSR dbConnection, String reason)
            throws ServerOperationFailed {
        dLog.prn(0, "terminate process instance " + event.processInstanceId + ": " + reason);
        EventSet result = new EventSet();
        // When there is no live instance, it is loaded here and written back below.
        boolean loaded = event.procInst == null;
        if (loaded)
            event.procInst = LookupService.getProcessInstance(event.processInstanceId);
        ProcessInstanceER procInst = event.procInst;
        // The null parent event means no parent is told. Observers are told only of a close, so an
        // error reaches neither.
        finish(event, dbConnection, ERROR, null, result);
        if (loaded) {
            // The instance is written back first; then what it holds to post is moved into the
            // result.
            procInst.updateForEnactment();
            addAll(procInst.getNotificationsToPost(), result.getNotificationEvents());
            addAll(procInst.getSQNotificationsToPost(), result.getSQNotificationEvents());
            addAll(procInst.getEnactmentsToPost(), result.getEnactmentEvents());
            // procInst is set back to null, as the event arrived.
            event.procInst = null;
        }
        return result;
    }

    private static void addAll(Vector from, Vector to) {
        // Elements keep their order and are appended after what "to" already holds.
        for (int i = 0; i < from.size(); i++)
            to.addElement(from.elementAt(i));
    }
}
