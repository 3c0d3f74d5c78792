/*
 * Drives one activity instance of a running process through its life cycle by reacting to workflow
 * events and returning an EventSet of timer events, notifications and modified ids for the caller
 * to act on. handleEvent is the single entry point. It loads the activity instance from the
 * event's process instance and checks the event against the instance's state and its expectation
 * arrows. It then dispatches to activation, subprocess hand-off and return, work item suspend,
 * resume, read, accept, decline or reassign, timer firing, deactivation or choice commit. Work
 * items, timers and history flags change through the DbServiceSR passed into each call, while
 * assignees, activity state and timers are also recorded on the ProcessInstanceER; each helper
 * wraps any failure in a ServerOperationFailed with code 10456 and rethrows it.
 */
package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.ActivityTimerType;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Description: iFlow activity element</p>
 * <p>
 * Handles the events of an activity instance according to its state
 * (0 and 5 = inactive, 3 = active, 4 = waiting for a subprocess).
 * </p>
 */

public class Activity extends ActivityType {
    /**
     * Logger for trace and error output; trace lines are only built when DebugLog.TRACE_INF is
     * set, while failures are always logged at level 0 before rethrowing.
     */
    private DebugLog dLog = new DebugLog("Activity");
    /**
     * Lookup reference through which new timer instance and work item ids are drawn during
     * activation and timer handling, and through which the subprocess instance is fetched when a
     * subprocess completes.
     */
    private LookupService ls;

    /**
     * All parameters go unchanged to ActivityType; the two flags name which optional scripts the
     * element carries, while the code below reads the per-instance flags from ActivityFlags
     * instead.
     */
    public Activity(
            String name,
            int    type,
            String description,
            boolean hasWorkItem,
            boolean hasBodyScript,
            boolean hasEpilogScript) {

        super(name,
                type,
                description,
                hasWorkItem,
                hasBodyScript,
                hasEpilogScript);
    }

    /**
     * Takes the consuming activity instance from event.procInst by event.consumerId and routes by
     * its state: 0 or 5 activate it, 3 handles work item commands and completion, 4 waits for a
     * subprocess, and any other state fails. Returns the EventSet built here or by a helper. Every
     * exception, including the ones thrown on purpose inside, leaves as a new
     * ServerOperationFailed with code 10456 wrapping the original.
     */
    public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection) throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)dLog.prn("handleEvent(event, dbConnection) - event ID = " + event.historyId);
        // This one result set is handed into and returned by each helper, so all timers,
        // notifications and modified ids of a single call accumulate in it.
        EventSet enactmentResult = new EventSet();
        ActivityDefinitionStruct actDef = null;
        ActivityInstanceStruct   actInst = null;
        ProcessInstanceER        procInst = null;
        ArrowInstanceStruct[] expts = null;
        DataSetDefinitionStruct sourceDataSet = null;
        DataSetDefinitionElementStruct [] sourceDataSetElems = null;
        NameValueStruct [] avl = null;
        String []eleNames = null;
        int i = -1;

        try {
            procInst = event.procInst;
            // An unknown activity instance id fails with 10215 before any state is read; the outer
            // catch then rewraps it as 10456.
            if((actInst = procInst.getActivityInstance(event.consumerId)) == null)
                throw new ServerOperationFailed(10215, "activity");
            // A timer that fires after the activity is back in state 5 is not acted on: its
            // history row is flagged with 2 and an empty result is returned, so no follow-up timer
            // or work item is produced.
            if(actInst.getState() == 5
           &&  event.eventType.equals("__TimerEvent")){
                event.isHandled = 2;
                dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
                return enactmentResult;
            }

            // Re-activating an activity already in state 3 returns an empty result and leaves the
            // history flag of the event untouched.
            if (actInst.getState() == 3
            &&   event.eventType.equals("__EditActivate")) {
                return enactmentResult;
            }
            // Expectations are the arrows this activity instance waits on. The loop leaves i at
            // the first arrow whose label equals the event type, or at expts.length when none
            // matches; with labels {"Done","Retry"}, event "Retry" gives i = 1 and "__TimerEvent"
            // gives i = 2. The state branches below use i < expts.length to tell an expected arrow
            // event from a command.
            expts = procInst.getExpectations(actInst.getActivityInstanceId());
            for (i = 0; i < expts.length; i++) {
                if (event.eventType.equals(expts[i].label))
                    break;
            }
            switch (actInst.getState()) {
                case 0 :
                case 5 : {
                    // In an inactive state only a matching expectation or "__EditActivate" may
                    // activate the activity; any other type is rejected as illegal with 10456.
                    if (i >= expts.length && !event.eventType.equals("__EditActivate")) {
                        throw new ServerOperationFailed(10456,
                                "Illegal event : " + event.eventType);
                    }
                    String[] responsibles = null;
                    // The definition is loaded only when one of these six flags is set, because
                    // only the script, role and timer steps below read actDef; an activity with
                    // none of them reaches the default assignment with actDef still null.
                    if (ActivityFlags.hasBodyScript(actInst.getFlags()) ||
                        ActivityFlags.hasBodyJAction(actInst.getFlags()) ||
                        ActivityFlags.hasRoleScript(actInst.getFlags()) ||
                        ActivityFlags.hasRoleJAction(actInst.getFlags()) ||
                        ActivityFlags.hasValidRole(actInst.getFlags()) ||
                        ActivityFlags.hasTimers(actInst.getFlags())) {
                        actDef = (ActivityDefinitionStruct)dbConnection.getActivityDefinition(actInst.getActivityDefinitionId());
                    }
                    // One enactment context bound to this process instance and activity instance
                    // id is shared by the body and role scripts and JavaActionSets.
                    ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());
                    /*  Start body script/body JavaActionSet if this activity has one */
                    if (ActivityFlags.hasBodyScript(actInst.getFlags()))
                        sec.evaluateScript(actDef.bodyScript,
                                ScriptTypesEnum.from_int(1).toString());
                    // The body script runs before the body JavaActionSet, and both run before
                    // timer times and responsibles are read from the process instance, so values
                    // they store there are already visible to those steps.
                    if (ActivityFlags.hasBodyJAction(actInst.getFlags()))
                        JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec);

                    /*  Start timers here before the workitems are generated,
                        only if there is a timer related to this activity. */
                    actInst.setDueDateExpirationTime(-1);
                    // The due date expiration was reset to -1 just above and stays so unless a
                    // due-date timer below sets it; timerStruct stays null for activities without
                    // timers, and then no timer list is stored on the process instance.
                    TimerInstanceStruct[] timerStruct = null;
                    if (ActivityFlags.hasTimers(actInst.getFlags())) {
                        // Timer times are resolved against the current value of every element in
                        // the process data set, whose names are gathered from the process
                        // definition's data set definition; an empty definition yields zero names
                        // and values.
                        sourceDataSet = dbConnection.getProcessDataSetDefinition(procInst.getProcDefId());
                        sourceDataSetElems = sourceDataSet.elements;
                        eleNames = new String[sourceDataSetElems.length];
                        for (int k = 0; k < eleNames.length; k++)
                            eleNames[k] = sourceDataSetElems[k].name;
                        avl = procInst.getProcessDataSetElements(eleNames);
                        // One TimerInstanceStruct per timer definition, kept in definition order,
                        // to be attached to the process instance after the work items exist.
                        timerStruct = new TimerInstanceStruct[actDef.timerDefinitions.length];
                        for (int j = 0; j < actDef.timerDefinitions.length; j++) {
                            TimerEngine te = ServerEnvServices.te;
                            // The activity timer handler is taken from the engine's registry,
                            // keyed by the ActivityTimer type value boxed as a Long;
                            // resolveTimerTime turns the definition and data values into a
                            // TimedEvent carrying its real firing time.
                            ActivityTimerType tt = (ActivityTimerType)te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));
                            TimedEvent tEvt = tt.resolveTimerTime(actDef.timerDefinitions[j], avl);
                            // Each timer gets a fresh timer instance id; the event is produced by
                            // this activity and consumed by that timer instance, and it comes back
                            // as a "__TimerEvent" that states 3 and 4 pass to handleTimerEvent.
                            tEvt.timerInstanceId = ls.getDbObjectId(DbObjectTypeEnum.TimerInstance, dbConnection);
                            tEvt.timerDefinitionId = actDef.timerDefinitions[j].timerDefinitionId;
                            tEvt.eventType = "__TimerEvent";
                            tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
                            tEvt.producerType = WFElement.METATYPE_ACTIVITY;
                            tEvt.producerId = actInst.getActivityInstanceId();
                            tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
                            tEvt.consumerId = tEvt.timerInstanceId;
                            tEvt.isHandled = 0; //new event
                            tEvt.timestamp = new Date().getTime();
                            // The responsible field carries the activity instance id as decimal
                            // text, e.g. 42 becomes "42".
                            tEvt.responsible = new Long(actInst.getActivityInstanceId()).toString();
                            tEvt.processInstanceId = actInst.getProcessInstanceId();
                            // tis is the snapshot from the TimedEvent kept for the process
                            // instance's timer list, while createEvent persists the timer and its
                            // returned struct goes into the result set for the caller.
                            TimerInstanceStruct tis = tEvt.updateDBObject();
                            TimerInstanceStruct tmpTimerStruct = TimerEngine.createEvent(tEvt, dbConnection);
                            enactmentResult.addTimerEvent(tmpTimerStruct);
                            //If this is a IsDueDate timer type
                            if (actDef.timerDefinitions[j].isDueDate) {
                                // Set the processinstance activityduedateexpiration and activityinstance duedate expiration time with this TimedEvent
                                actInst.setDueDateExpirationTime(tEvt.realTimeInMillis);
                                // A due-date timer copies its real firing time onto both the
                                // activity instance and the process instance's record of this
                                // activity, and the activity instance id is marked modified; with
                                // several due-date timers each overwrites the previous, so the
                                // last in definition order wins.
                                procInst.setActivityDueDateExp(actInst.getActivityInstanceId(), tEvt.realTimeInMillis);
                                // mark the activity instance as modified
                                enactmentResult.addModifiedIds(DbObjectTypeEnum.ActivityInstance,new Long(actInst.getActivityInstanceId()));
                            }
                            // timerStruct[j] lines up with timerDefinitions[j].
                            timerStruct[j] = tis;
                        }
                    }

                    // Group mode gives one shared work item addressed to the role itself, but only
                    // when the system flag is on and the activity has a valid role and neither a
                    // role script nor a role JavaActionSet; every other combination gets one work
                    // item per user.
                    boolean isGroupWI = false;
                    if (SystemEnvironment.vSupportGroupWorkItem) {
                        // currently activity with role script and rolejavaactionset, we will consider
                        // them as the normal case, and create one workitem for each possible user.
                        // Activity with valid role and don't have script or javaactionset are candidates
                        // to be considered as "Group Work Item", but we also have to fulfill the
                        // requirement which is controlled by the system flag
                        isGroupWI = true;
                        if (!ActivityFlags.hasValidRole(actInst.getFlags()))
                            isGroupWI = false;
                        if (ActivityFlags.hasRoleScript(actInst.getFlags()))
                            isGroupWI = false;
                        if (ActivityFlags.hasRoleJAction(actInst.getFlags()))
                            isGroupWI = false;
                    }
                    if (isGroupWI) {
                        // create one workitem with a "special" user name -- it is actually
                        // the role
                        responsibles = new String[1];
                        // The role name becomes the single responsible, so the work item and its
                        // notification are addressed to the role; actDef is loaded here because
                        // group mode requires the valid-role flag.
                        responsibles[0] = actDef.role;
                    } else {

                        //  Next, determine the responsibility by checking the roleScript and
                        //  roleJAction, run them if present.

                        //first get responsibles from AllowedUsersList and set them to responsibles
                        if (ActivityFlags.hasValidRole(actInst.getFlags())){
                            // Role members come from the process instance. An empty list falls
                            // back to the owners, and a list whose first entry does not start with
                            // "@" is filtered through the directory's allowed users, e.g. members
                            // {"u1","u2"} with only "u1" allowed become {"u1"}. The result is
                            // stored as the assignees before any role script runs, which is why
                            // the script's changes are re-read from that same place below.
                            responsibles = procInst.getMembers(actDef.role);
                            if (responsibles.length == 0)
                                responsibles = procInst.getOwners();
                            else if (responsibles.length > 0 && ! responsibles[0].startsWith("@")) {
                                responsibles = getAllowedRespList(responsibles);
                            }
                            procInst.setActivityAssignees(actInst.getActivityInstanceId(), responsibles);
                        }
                        // After a role script the responsibles are re-read from the process
                        // instance's assignees, so whatever the script left there replaces the
                        // role members.
                        if (ActivityFlags.hasRoleScript(actInst.getFlags())) {
                            sec.evaluateScript(actDef.roleScript,
                                    ScriptTypesEnum.from_int(3).toString());
                            //To be sure responsibles contains new value since roleScript may change assignees/responsible
                            responsibles = procInst.getActivityAssignees(actInst.getActivityInstanceId());
                        }
                        // The role JavaActionSet runs after the role script, so when both exist
                        // its assignees are the ones read back and used.
                        if (ActivityFlags.hasRoleJAction(actInst.getFlags())) {
                            JavaActionEngine.executeJavaActionSet(actDef.roleJavaActionSet, sec);
                            //To be sure responsibles contains new value since roleJavaAction may change assignees/responsible
                            responsibles = procInst.getActivityAssignees(actInst.getActivityInstanceId());
                        }
                    }
                    // responsibles is null when no valid role, role script or role JavaActionSet
                    // set it, or when the assignees read back are null; activation then fails with
                    // 10117 and the activity label, rewrapped as 10456 by the outer catch.
                    if (responsibles == null)
                        throw new ServerOperationFailed(10117, actInst.getActivityLabel());
                    //  Finally, if there are no responsibles from the previous steps,
                    //  we will address the pm "owner"

                    if (responsibles.length <= 0)
                        responsibles = procInst.getOwners() ;
                    // An empty list has just fallen back to the process owners, and the final list
                    // is written back as the assignees, which handleDecline later reads and
                    // extends.
                    procInst.setActivityAssignees(actInst.getActivityInstanceId(), responsibles) ;
                    int rLength = responsibles.length;

                    // Builds one work item per responsible, all sharing one creation time and the
                    // process priority; the process and template label fields are left empty here.
                    WorkItemStruct wi = new WorkItemStruct();
                    long workItemCreateTime = System.currentTimeMillis();
                    String[] workItemIds = new String[rLength];
                    WorkItemStruct[] wiStruct = new WorkItemStruct[responsibles.length];
                    for (int j = 0; j < rLength; j++) {
                        wi = new WorkItemStruct();
                        // Ids are drawn one per responsible before anything is stored; workItemIds
                        // holds them as text in responsible order, and wiStruct keeps the built
                        // structs for the notification loop below.
                        wi.workItemId          = ls.getDbObjectId(DbObjectTypeEnum.WorkItem, dbConnection);
                        wi.activityInstanceId  = actInst.getActivityInstanceId();
                        wi.responsible         = responsibles[j];
                        wi.state               = WorkItemStatesEnum.Active.value();
                        wi.createdTime         = workItemCreateTime;
                        wi.priority            = procInst.getPriority();
                        wi.label               = actInst.getActivityLabel();
                        wi.processInstanceId   = procInst.getTWFElementId();
                        wi.processInstanceLabel = "";
                        wi.processInstanceTitle = "";
                        wi.processDefinitionLabel = "";
                        wi.templateIdentifier = "";
                        wi.responsible = responsibles[j];
                        workItemIds[j] = Long.toString(wi.workItemId);
                        wiStruct[j] = wi;

                        // In group mode there is exactly one responsible, so this marks the single
                        // work item's choice field as "_GROUP_".
                        if (isGroupWI) {
                            // mark it as group work item, by setting the choice
                            wiStruct[j].choice = "_GROUP_";
                        }
                    }
                    // One call stores all work items: the last built struct is passed together
                    // with the full id and responsible arrays, which line up index by index; if
                    // even the owners list was empty the arrays are empty and the initial empty
                    // struct is passed.
                    dbConnection.createWorkItem(wi, workItemIds, responsibles);
                    // Only after the work items are stored is the event flagged handled and the
                    // activity moved to state 3; timers are attached to the process instance's
                    // activity record only when at least one was created.
                    event.isHandled = 1;
                    procInst.setActivityState(event.consumerId, 3);
                    if (timerStruct != null && timerStruct.length > 0) {
                        if (DebugLog.TRACE_INF)
                            dLog.prn("Before setActivityTimers ::" + timerStruct.length);
                        procInst.setActivityTimers(event.consumerId, timerStruct);
                    }

                    if (DebugLog.TRACE_INF)
                        dLog.prn("Sending notifications to each of the workItems..");
                    NotificationInfo ni = null;
                    WINotificationData nd = null;
                    // Index k pairs responsibles[k] with wiStruct[k], giving one Create
                    // notification per work item with the group flag copied in, followed by a
                    // single activity state change notification reporting 3.
                    for (int k = 0; k < responsibles.length; k++) {
                        ni = new NotificationInfo();
                        nd = new WINotificationData();
                        nd.eventType = NotificationTypeEnum.Create.value();
                        nd.eventClass = NotificationClassEnum.WorkItem.value();
                        nd.activityInstanceId = actInst.getActivityInstanceId();
                        nd.processInstanceId = actInst.getProcessInstanceId();
                        nd.workItemId = wiStruct[k].workItemId;
                        nd.activityLabel = actInst.getActivityLabel();
                        nd.processInstanceLabel = procInst.getLabel();
                        nd.processInstanceTitle = procInst.getTitle();
                        nd.timeStamp = wiStruct[k].createdTime;
                        nd.responsible = responsibles[k];
                        nd.workItemState = wiStruct[k].state;
                        nd.templateIdentifier = wiStruct[k].templateIdentifier;
                        nd.processDefinitionLabel = wiStruct[k].processDefinitionLabel;
                        nd.priority = procInst.getPriority();
                        nd.isGroupWI = isGroupWI;
                        ni.data = nd;
                        enactmentResult.addNotificationEvent(ni);
                    }
                    ni = new NotificationInfo();
                    AINotificationData aind = new AINotificationData();
                    aind.eventType = NotificationTypeEnum.StateChange.value();
                    aind.eventClass = NotificationClassEnum.ActivityInstance.value();
                    aind.activityInstanceId = actInst.getActivityInstanceId();
                    aind.processInstanceId = actInst.getProcessInstanceId();
                    aind.activityInstanceState = 3L;
                    ni.data = aind;
                    enactmentResult.addNotificationEvent(ni);

                    break;
                }

                // In state 3 an event matching an expectation arrow is only flagged handled, with
                // nothing else changed. Other events are commands told apart by exact type or by
                // prefix, checked in this order, and any type none of them matches is treated as a
                // choice and passed to commitChoice.
                case 3 : {
                    if (i < expts.length) {
                        event.isHandled = 1;
                        break;
                    } else if (event.eventType.equals("__TimerEvent")) {
                        enactmentResult = handleTimerEvent(event, procInst, actInst, enactmentResult, dbConnection);
                    } else if (event.eventType.equals("__SubProcessEvent")) {

                        // The process data set value held by the process instance is persisted
                        // before the work items change.
                        dbConnection.updateBAFDataSetValue(DbObjectTypeEnum.ProcessDataSet, procInst.getTWFElementId(), procInst.getDataSetValue());

                        //the responsible's workItem waits for the subprocess, the others are deleted
                        WorkItemStruct newWi = dbConnection.getWorkItem(actInst.getActivityInstanceId(), event.responsible);
                        // The work item of the event's responsible is switched to
                        // WaitingForSubProcess and kept; every other responsible's work item is
                        // deleted below.
                        newWi.state = WorkItemStatesEnum.WaitingForSubProcess.value();
                        dbConnection.updateWorkItem(newWi);

                        String[] responsibles = null;
                        // Work item ids and their states are read before any deletion, so the
                        // Delete notifications below can still report each item's last state; the
                        // ids come from getActivityWorkItemIds given the kept item's id.
                        long[] wiIds = dbConnection.getActivityWorkItemIds(newWi.workItemId);
                        int[] states = new int[wiIds.length];
                        for (int l=0; l<wiIds.length; l++) {
                            states[l] = dbConnection.getWorkItemState(wiIds[l]);
                        }
                        // A null responsible list fails with 10022. The comparison is
                        // case-insensitive, so a stored "U1" counts as the event's "u1" and keeps
                        // its work item.
                        if ((responsibles = dbConnection.getActivityResponsibles(actInst.getActivityInstanceId())) == null)
                            throw new ServerOperationFailed(10022,"Activity Responsibles");
                        for (int j=0; j < responsibles.length; j++){
                            if (!responsibles[j].equalsIgnoreCase(event.responsible)) {
                                dbConnection.deleteWorkItem(actInst.getActivityInstanceId(), responsibles[j]);
                            }
                        }

                        //set procinst's roles
                        String[] resp = new String[1];
                        // The assignees shrink to the event's responsible alone, matching the one
                        // work item left.
                        resp[0] = event.responsible;
                        procInst.setActivityAssignees(actInst.getActivityInstanceId(), resp);

                        //notification changes
                        WINotificationData nd = null;
                        NotificationInfo ni = null;
                        ni = new NotificationInfo();
                        nd = new WINotificationData();
                        nd.eventType = NotificationTypeEnum.StateChange.value();
                        nd.eventClass = NotificationClassEnum.WorkItem.value();
                        nd.activityInstanceId = newWi.activityInstanceId;
                        // The kept item's notification is a state change reporting
                        // WaitingForSubProcess, stamped with the current time.
                        nd.processInstanceId = newWi.processInstanceId;
                        nd.workItemId = newWi.workItemId;
                        nd.activityLabel = newWi.label;
                        nd.processInstanceLabel = procInst.getLabel();
                        nd.processInstanceTitle = procInst.getTitle();
                        nd.timeStamp = System.currentTimeMillis();
                        nd.responsible = newWi.responsible;
                        nd.workItemState = newWi.state;
                        nd.priority = procInst.getPriority();
                        nd.templateIdentifier = newWi.templateIdentifier;
                        nd.processDefinitionLabel = newWi.processDefinitionLabel;
                        ni.data = nd;
                        enactmentResult.addNotificationEvent(ni);

                        //for all others, notify that we deleted them
                        ni = null;
                        // Each deleted responsible gets a Delete notification whose work item id
                        // and state are taken from wiIds[m] and states[m] by the same index m as
                        // responsibles[m].
                        for (int m = 0; m < responsibles.length; m++) {
                            if (!responsibles[m].equalsIgnoreCase(event.responsible)) {
                                ni = new NotificationInfo();
                                nd = new WINotificationData();
                                nd.eventType = NotificationTypeEnum.Delete.value();
                                nd.eventClass = NotificationClassEnum.WorkItem.value();
                                nd.activityInstanceId = actInst.getActivityInstanceId();
                                nd.processInstanceId = actInst.getProcessInstanceId();
                                nd.workItemId = wiIds[m];
                                nd.activityLabel = newWi.label;
                                nd.processInstanceLabel = procInst.getLabel();
                                nd.processInstanceTitle = procInst.getTitle();
                                nd.timeStamp = System.currentTimeMillis();
                                nd.responsible = responsibles[m];
                                nd.workItemState = states[m];
                                nd.priority = procInst.getPriority();
                                nd.templateIdentifier = newWi.templateIdentifier;
                                nd.processDefinitionLabel = newWi.processDefinitionLabel;
                                ni.data = nd;
                                enactmentResult.addNotificationEvent(ni);
                            }
                        }

                        // Only after the work item changes is the activity moved to state 4,
                        // followed by its state change notification.
                        procInst.setActivityState(event.consumerId, 4);
                        ni = new NotificationInfo();
                        AINotificationData aind = new AINotificationData();
                        aind.eventType = NotificationTypeEnum.StateChange.value();
                        aind.eventClass = NotificationClassEnum.ActivityInstance.value();
                        aind.activityInstanceId = actInst.getActivityInstanceId();
                        aind.processInstanceId = actInst.getProcessInstanceId();
                        aind.activityInstanceState = 4L;
                        ni.data = aind;
                        enactmentResult.addNotificationEvent(ni);

                    }

                    //suspension event, set work item state to suspended
                    else if (event.eventType.startsWith("__Suspend")) {

                        // The work item id is the text after the first ':' of the event type, e.g.
                        // "__Suspend:42" gives 42; a type without ':' hands the whole string to
                        // the Long constructor, which throws NumberFormatException, rewrapped as
                        // 10456 by the outer catch.
                        long workItemId = new Long(event.eventType.substring(
                                event.eventType.indexOf(":")+1,
                                event.eventType.length())).longValue();
                        WorkItemStruct wis = null;
                        WorkItemStruct[] wisarray = null;
                        int[] newWIState = null;
                        int m = 0;

                        //  get workitem
                        wis = dbConnection.getWorkItemWIId(workItemId);
                        // Suspension is accepted only when the named work item is in state 3, 15
                        // or 8; otherwise it fails with 10541 naming the state. The update then
                        // applies to every work item of the activity, not just the named one, with
                        // -1 passed as the source state and 14 as the target.
                        if ((wis.state != 3) &&
                                (wis.state != 15) && 
                                (wis.state != 8)){
                            throw new ServerOperationFailed(10541,
                                    " state : " + WorkItemStatesEnum.from_int(wis.state).toString());
                        }
                        dbConnection.setActivityWIStates(
                                actInst.getActivityInstanceId(),-1,
                                14);
                        // The work items are read back after the update, so each notification
                        // reports the state as stored after the change.
                        wisarray = dbConnection.getActivityWorkItems(
                                actInst.getActivityInstanceId());
                        NotificationInfo ni = null;
                        WINotificationData nd = null;
                        for (m = 0; m < wisarray.length; m++) {
                            ni = new NotificationInfo();
                            nd = new WINotificationData();
                            nd.eventType = NotificationTypeEnum.StateChange.value();
                            nd.eventClass = NotificationClassEnum.WorkItem.value();
                            // Activity, process and label fields come from the named work item,
                            // while id, responsible and state come from each item of the list.
                            nd.activityInstanceId = wis.activityInstanceId;
                            nd.processInstanceId = wis.processInstanceId;
                            nd.workItemId = wisarray[m].workItemId;
                            nd.activityLabel = wis.label;
                            nd.processInstanceLabel = procInst.getLabel();
                            nd.processInstanceTitle = procInst.getTitle();
                            nd.timeStamp = System.currentTimeMillis();
                            nd.responsible = wisarray[m].responsible;
                            nd.workItemState = wisarray[m].state;
                            nd.templateIdentifier = wisarray[m].templateIdentifier;
                            nd.processDefinitionLabel = wisarray[m].processDefinitionLabel;
                            nd.priority = procInst.getPriority();
                            ni.data = nd;
                            enactmentResult.addNotificationEvent(ni);
                        }
                    }

                    //resumption event, set suspended work items to active
                    else if (event.eventType.startsWith("__Resume")) {

                        // Same id parsing as suspension; the named work item must be in state 14,
                        // else it fails with 10554 naming the id.
                        long workItemId = new Long(event.eventType.substring(
                                event.eventType.indexOf(":")+1,
                                event.eventType.length())).longValue();
                        WorkItemStruct wis = null;
                        WorkItemStruct[] wisarray = null;
                        int[] newWIState = null;
                        int m = 0;

                        //  get suspended workitems
                        wis = dbConnection.getWorkItemWIId(workItemId);
                        if (wis.state != 14){
                            throw new ServerOperationFailed(10554,
                                    " workItemId : " + workItemId);
                        }
                        // Every work item of the activity is then moved to 3, with -1 as the
                        // source state as in suspension, and all of them are reported from a fresh
                        // read.
                        dbConnection.setActivityWIStates(
                                actInst.getActivityInstanceId(),-1,
                                3);
                        wisarray = dbConnection.getActivityWorkItems(
                                actInst.getActivityInstanceId());
                        NotificationInfo ni = null;
                        WINotificationData nd = null;
                        for (m = 0; m < wisarray.length; m++) {
                            ni = new NotificationInfo();
                            nd = new WINotificationData();
                            nd.eventType = NotificationTypeEnum.StateChange.value();
                            nd.eventClass = NotificationClassEnum.WorkItem.value();
                            nd.activityInstanceId = wis.activityInstanceId;
                            nd.processInstanceId = wis.processInstanceId;
                            nd.workItemId = wisarray[m].workItemId;
                            nd.activityLabel = wis.label;
                            nd.processInstanceLabel = procInst.getLabel();
                            nd.processInstanceTitle = procInst.getTitle();
                            nd.timeStamp = System.currentTimeMillis();
                            nd.responsible = wisarray[m].responsible;
                            nd.workItemState = wisarray[m].state;
                            nd.templateIdentifier = wisarray[m].templateIdentifier;
                            nd.processDefinitionLabel = wisarray[m].processDefinitionLabel;
                            nd.priority = procInst.getPriority();
                            ni.data = nd;
                            enactmentResult.addNotificationEvent(ni);
                        }
                    }
                    //mark for read event, set work item state to mark for read
                    else if (event.eventType.startsWith("__Read")) {
                        // Mark-for-read changes only the named work item, from state 3 to 15,
                        // fails with 10558 from any other state, and reports 15 directly without
                        // re-reading the item.
                        long workItemId = new Long(event.eventType.substring(
                                                event.eventType.indexOf(":")+1,
                                                event.eventType.length())).longValue();
                        WorkItemStruct wis = null;
                        //  get workitem
                        wis = dbConnection.getWorkItemWIId(workItemId);
                        if (wis.state != 3){
                            throw new ServerOperationFailed(10558,
                                "state not active");
                        }
                        dbConnection.setWorkItemState(workItemId, 15);
                        NotificationInfo ni = null;
                        WINotificationData nd = null;
                        ni = new NotificationInfo();
                        nd = new WINotificationData();
                        nd.eventType = NotificationTypeEnum.StateChange.value();
                        nd.eventClass = NotificationClassEnum.WorkItem.value();
                        nd.activityInstanceId = wis.activityInstanceId;
                        nd.processInstanceId = wis.processInstanceId;
                        nd.workItemId = wis.workItemId;
                        nd.activityLabel = wis.label;
                        nd.processInstanceLabel = procInst.getLabel();
                        nd.processInstanceTitle = procInst.getTitle();
                        nd.timeStamp = System.currentTimeMillis();
                        nd.responsible = wis.responsible;
                        nd.workItemState = 15L;
                        nd.templateIdentifier = wis.templateIdentifier;
                        nd.processDefinitionLabel = wis.processDefinitionLabel;
                        ni.data = nd;
                        enactmentResult.addNotificationEvent(ni);
                    }
                    //accept event, set work item state to accepted
                    else if (event.eventType.startsWith("__Accept")) {
                        // Accept and decline carry the work item id after ':' just like suspension
                        // and are handled by their own methods.
                        enactmentResult = handleAccept(procInst, actInst, event, enactmentResult, dbConnection);
                    }
                    //decline event, set work item state to declined and create new work item
                    //with declined work items responsible's activityInstanceId
                    else if (event.eventType.startsWith("__Decline")) {
                        enactmentResult = handleDecline(procInst, actInst, event, enactmentResult, dbConnection);
                    }
                    //reassignment
                    else if (event.eventType.startsWith("__Reassign")){
                        // The text after the first ':' is a comma-separated list of new assignees,
                        // e.g. "__Reassign:u1,u2" gives {"u1","u2"}; StringTokenizer skips empty
                        // tokens, so "u1,,u2" gives the same two, and "__Reassign:" gives none,
                        // which deletes all work items and creates no new ones.
                        String newAssignees = event.eventType.substring(
                                event.eventType.indexOf(":")+1,
                                event.eventType.length());
                        long workItemCreateTime = 0;
                        WorkItemStruct[] oldWisarray = null;
                        WorkItemStruct wis = null;
                        int m = 0;
                        WorkItemStruct[] wiStruct = null;
                        StringTokenizer st = new StringTokenizer(newAssignees,",");
                        String[] newSetOfAssignees = new String[st.countTokens()];
                        for (m=0; m<newSetOfAssignees.length; m++)
                            newSetOfAssignees[m] = st.nextToken();
                        // The old work items are read before the bulk delete so their Delete
                        // notifications still carry id, responsible and state.
                        oldWisarray = dbConnection.getActivityWorkItems(
                                actInst.getActivityInstanceId());
                        dbConnection.deleteActivityWorkItems(event.consumerId);
                        wiStruct = new WorkItemStruct[newSetOfAssignees.length];

                        for (m = 0; m < newSetOfAssignees.length; m++){
                            WorkItemStruct wi = new WorkItemStruct();
                            // New work items are stored one by one through createWorkItem(wi); its
                            // returned struct is kept so the Create notifications use the stored
                            // ids, and each item gets its own creation time.
                            wi.workItemId          = LookupService.getDbObjectId(DbObjectTypeEnum.WorkItem, dbConnection);
                            wi.activityInstanceId  = event.consumerId;
                            wi.responsible         = newSetOfAssignees[m];
                            wi.state               = WorkItemStatesEnum.Active.value();
                            workItemCreateTime     = System.currentTimeMillis();
                            wi.createdTime         = workItemCreateTime;
                            wi.priority            = procInst.getPriority();
                            wi.label               = actInst.getActivityLabel();
                            wi.processInstanceId   = actInst.getProcessInstanceId();
                            wi.processInstanceLabel = "";
                            wi.processInstanceTitle = "";
                            wi.processDefinitionLabel = "";
                            wi.templateIdentifier = "";
                            wi = dbConnection.createWorkItem(wi);
                            wiStruct[m] = wi;
                        }
                        // update processInstance activityinfo definitions

                        ActivityInfo actInfo = (ActivityInfo)procInst.getActivityInfo(event.consumerId);
                        // The new assignee list replaces the assignees in the activity info, which
                        // is written back to the process instance so later steps read the
                        // reassigned set.
                        actInfo.assignees = newSetOfAssignees;
                        procInst.setActivityInfo(event.consumerId, actInfo);

                        NotificationInfo ni = null;
                        WINotificationData nd = null;
                        // first for delete work items
                        for (m=0; m<oldWisarray.length;m++){
                            // Delete notifications for every old item are queued before the Create
                            // notifications for the new ones.
                            ni = new NotificationInfo();
                            nd = new WINotificationData();
                            nd.eventType = NotificationTypeEnum.Delete.value();
                            nd.eventClass = NotificationClassEnum.WorkItem.value();
                            nd.activityInstanceId = actInst.getActivityInstanceId();
                            nd.processInstanceId = actInst.getProcessInstanceId();
                            nd.workItemId = oldWisarray[m].workItemId;
                            nd.activityLabel = actInst.getActivityLabel();
                            nd.processInstanceLabel = procInst.getLabel();
                            nd.processInstanceTitle = procInst.getTitle();
                            nd.timeStamp = System.currentTimeMillis();
                            nd.responsible = oldWisarray[m].responsible;
                            nd.workItemState = oldWisarray[m].state;
                            nd.templateIdentifier = oldWisarray[m].templateIdentifier;
                            nd.processDefinitionLabel = oldWisarray[m].processDefinitionLabel;
                            nd.priority = procInst.getPriority();
                            ni.data = nd;
                            enactmentResult.addNotificationEvent(ni);
                        }
                        //now for create work items
                        for (m=0; m<newSetOfAssignees.length;m++){
                            ni = new NotificationInfo();
                            nd = new WINotificationData();
                            nd.eventType = NotificationTypeEnum.Create.value();
                            nd.eventClass = NotificationClassEnum.WorkItem.value();
                            nd.activityInstanceId = actInst.getActivityInstanceId();
                            nd.processInstanceId = actInst.getProcessInstanceId();
                            nd.workItemId = wiStruct[m].workItemId;
                            nd.activityLabel = actInst.getActivityLabel();
                            nd.processInstanceLabel = procInst.getLabel();
                            nd.processInstanceTitle = procInst.getTitle();
                            nd.timeStamp = System.currentTimeMillis();
                            nd.responsible = newSetOfAssignees[m];
                            nd.workItemState = WorkItemStatesEnum.Active.value();
                            nd.priority = procInst.getPriority();
                            nd.templateIdentifier = wiStruct[m].templateIdentifier;
                            nd.processDefinitionLabel = wiStruct[m].processDefinitionLabel;
                            ni.data = nd;
                            enactmentResult.addNotificationEvent(ni);
                        }
                    }

                    //edit-deactivate event
                    else if (event.eventType.equals("__EditDeActivate")){
                        // Deactivation is accepted in states 3 and 4 and returns the activity to
                        // state 5 without firing any arrow.
                        enactmentResult = deactivate(actInst, procInst, event, enactmentResult, dbConnection);
                    }
                    else
                        enactmentResult = commitChoice(procInst, actInst, event, enactmentResult, dbConnection);
                    break;
                }

                case 4 : {
                    // In state 4, as in state 3, an expected arrow event is only flagged handled;
                    // timers and deactivation are handled the same way, and every other event is
                    // taken as completion of the subprocess.
                    if (i < expts.length) {
                        event.isHandled = 1;
                        break;
                    }

                    if (event.eventType.equals("__TimerEvent")) {
                        enactmentResult = handleTimerEvent(event, procInst, actInst, enactmentResult, dbConnection);
                    }
                    else if (event.eventType.equals("__EditDeActivate")){
                        enactmentResult = deactivate(actInst, procInst, event, enactmentResult, dbConnection);
                    }

                    else {
                        // code to support Sub-Processes in activities:
                        // any other event here means that the child-flow is complete,
                        // so its data is mapped back to this process instance
                        ActivityInfo actInfo = null;
                        // The activity info carries the data map for the subprocess; a missing
                        // entry fails with 10456.
                        actInfo = (ActivityInfo) procInst.getActivityInfo(event.consumerId);
                        if (actInfo == null) {
                            throw new ServerOperationFailed(10456, "no activity event");
                        }

                        ProcessInstanceER subProcInst = null;
                        // The subprocess instance is fetched by the id stored on the activity
                        // instance.
                        subProcInst = (ProcessInstanceER) ls.getProcessInstance(actInst.getSubProcessInstanceId());
                        NameValueStruct[] avlList = null;

                        // The target element names of the data map select which values are read
                        // from the subprocess; resolveDataMapping receives the map, the subprocess
                        // data set definition and values, and this process's definition, and
                        // returns name and value pairs for this process.
                        Vector dataMapElemList = actInfo.dataMap.getDataMappingElements();
                        String[] targetNames = new String[dataMapElemList.size()];
                        for (int j = 0; j < dataMapElemList.size(); j++) {
                            DataMappingElement dme = (DataMappingElement) dataMapElemList.elementAt(j);
                            targetNames[j] = dme.targetDataSetElementName;
                        }
                        avlList = procInst.resolveDataMapping(
                                actInfo.dataMap,
                                subProcInst.getProcessDefinition().getProcessDataSetDefinition(),
                                subProcInst.getProcessDataSetElements(targetNames),
                                ((ProcessInstanceER) procInst).getProcessDefinition().getProcessDataSetDefinition(),
                                false);
                        if (avlList != null) {
                            // The mapped values are written into this process's data set by
                            // decoding its bytes into a NameValueSet, modifying each name in turn
                            // and encoding back; a null result leaves the data set unchanged.
                            NameValueSet nvs = NameValueSet.convertFromByteArray(procInst.getDataSetValue());
                            for (int j = 0; j < avlList.length; j++) {
                                nvs.modify(avlList[j].name, avlList[j].ve.value);
                            }
                            procInst.setDataSetValue(NameValueSet.convertToByteArray(nvs));
                        }


                        event.isHandled = 1;
                        //don't delete work items, just set the initiator's wiState to accepted

                        WorkItemStruct newWi = dbConnection.getWorkItem(actInst.getActivityInstanceId(), subProcInst.getInitiator());
                        // The work item of the subprocess initiator is looked up by that user and
                        // set to Accepted; the other work items of the activity are left as they
                        // are.
                        newWi.state = WorkItemStatesEnum.Accepted.value();
                        dbConnection.updateWorkItem(newWi);
                        WINotificationData nd = null;
                        NotificationInfo ni = null;
                        ni = new NotificationInfo();
                        nd = new WINotificationData();
                        nd.eventType = NotificationTypeEnum.StateChange.value();
                        nd.eventClass = NotificationClassEnum.WorkItem.value();
                        nd.activityInstanceId = newWi.activityInstanceId;
                        nd.processInstanceId = newWi.processInstanceId;
                        nd.workItemId = newWi.workItemId;
                        nd.activityLabel = newWi.label;
                        nd.processInstanceLabel = procInst.getLabel();
                        nd.processInstanceTitle = procInst.getTitle();
                        nd.timeStamp = System.currentTimeMillis();
                        nd.responsible = newWi.responsible;
                        nd.workItemState = newWi.state;
                        nd.priority = procInst.getPriority();
                        nd.templateIdentifier = newWi.templateIdentifier;
                        nd.processDefinitionLabel = newWi.processDefinitionLabel;
                        ni.data = nd;
                        enactmentResult.addNotificationEvent(ni);
                        ni = null;

                        // The activity returns to state 3, so it again takes work item commands
                        // and choices until one completes it.
                        procInst.setActivityState(event.consumerId, 3);
                        ni = new NotificationInfo();
                        AINotificationData aind = new AINotificationData();
                        aind.eventType = NotificationTypeEnum.StateChange.value();
                        aind.eventClass = NotificationClassEnum.ActivityInstance.value();
                        aind.activityInstanceId = actInst.getActivityInstanceId();
                        aind.processInstanceId = actInst.getProcessInstanceId();
                        aind.activityInstanceState = 3L;
                        ni.data = aind;
                        enactmentResult.addNotificationEvent(ni);
                    }
                    break;
                }
                // Any other stored state fails with 10080 naming the activity id, state and
                // history id, with -1 for a part that is missing; the outer catch rewraps it as
                // 10456.
                default: {
                    int actState = -1;
                    long actId = -1;
                    long histId = -1;
                    if (actInst != null) {
                        actState = actInst.getState();
                        actId = actInst.getActivityInstanceId();
                    }
                    if (event != null) {
                        histId = event.historyId;
                    }
                    throw new ServerOperationFailed(10080, "Activity state unknown activityId: " + actId + " state: " + actState + " HistoryId:" + histId);
                }
            }
        } catch (Exception e) {
            // Failures from every branch, including ServerOperationFailed with other codes, are
            // logged and replaced by a new ServerOperationFailed 10456 that wraps the original as
            // cause.
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"handleEvent: " + sof);
            throw sof;
        }
        // The local process instance reference is cleared before returning the collected result.
        procInst = null;
        return enactmentResult;
    }

    /**
     * Reports the activity metatype's numeric value, the same metatype used as producer type on
     * the events created here.
     */
    public int getMetaType(){
        return WFElement.METATYPE_ACTIVITY.value();
    }

    /**
     * The numeric type is taken from getActivityType, so overriding that method changes both
     * results.
     */
    public int getType(){
        return getActivityType().value();
    }

    /**
     * Plain activities report ActivityNode.
     */
    public ActivityTypeEnum getActivityType(){
        return ActivityTypeEnum.ActivityNode;
    }


    /**
     * Returns the activity to state 5 without firing an arrow or running epilogs. Work items are
     * deleted with a snapshot kept, activity timer instances are flagged handled and the process
     * instance's timer list is cleared before the state change. Delete notifications for each item
     * and one activity state change to 5 follow; unlike commitChoice the event itself is not
     * flagged or saved here.
     */
    private EventSet deactivate(ActivityInstanceStruct actInst,
                                ProcessInstanceER procInst,
                                TWFEvent event,
                                EventSet enactmentResult,
                                DbServiceSR dbConnection) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)dLog.prn("deactivate(activityInstanceid = " +
             actInst.getActivityInstanceId() + " )");
        WorkItemStruct[] wiStruct = null;
        try{
            // deleteWorkItems returns the items as they were just before deletion, which the
            // notifications below report.
            wiStruct = deleteWorkItems(actInst, dbConnection);
            deleteTimerEvents(actInst.getActivityInstanceId(), dbConnection);
            procInst.setActivityTimers(actInst.getActivityInstanceId(), null);

            procInst.setActivityState(actInst.getActivityInstanceId(),
                    5);
            // One timestamp and one read of process label, title and priority serve all
            // notifications.
            long workItemCompleteTime = System.currentTimeMillis();
            NotificationInfo ni = null;
            WINotificationData nd = null;
            String procLabel = null;
            String procTitle = null;
            int procPriority = -1;
            procLabel = procInst.getLabel();
            procPriority = procInst.getPriority();
            procTitle = procInst.getTitle();

            //  first, delete the work item.
            for (int i = 0; i < wiStruct.length; i++) {
                ni = new NotificationInfo();
                nd = new WINotificationData();
                nd.eventType = NotificationTypeEnum.Delete.value();
                nd.eventClass = NotificationClassEnum.WorkItem.value();
                nd.activityInstanceId = actInst.getActivityInstanceId();
                nd.processInstanceId = actInst.getProcessInstanceId();
                nd.workItemId = wiStruct[i].workItemId;
                nd.activityLabel = actInst.getActivityLabel();
                nd.processInstanceLabel = procLabel;
                nd.processInstanceTitle = procTitle;
                nd.timeStamp = workItemCompleteTime;
                nd.responsible = wiStruct[i].responsible;
                nd.workItemState = wiStruct[i].state;
                nd.priority = procPriority;
                nd.templateIdentifier = wiStruct[i].templateIdentifier;
                nd.processDefinitionLabel = wiStruct[i].processDefinitionLabel;
                ni.data = nd;
                enactmentResult.addNotificationEvent(ni);
            }
            ni = new NotificationInfo();
            AINotificationData aind = new AINotificationData();
            aind.eventType = NotificationTypeEnum.StateChange.value();
            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId = actInst.getActivityInstanceId();
            aind.processInstanceId = actInst.getProcessInstanceId();
            aind.activityInstanceState = 5L;
            ni.data = aind;
            enactmentResult.addNotificationEvent(ni);
        } catch (Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"deactivate: " + sof);
            throw sof;
        }
        return enactmentResult;
    }


    /**
     * Accepts one work item, named after ':' in the event type, and moves the activity's other
     * open items to 4 so only the accepted one stays workable. Notifications are emitted only for
     * items whose state actually changes. Any failure is logged with its stack trace and rethrown
     * as 10456.
     */
    protected EventSet handleAccept(
            ProcessInstanceER procInst,
            ActivityInstanceStruct actInst,
            TWFEvent event,
            EventSet enactmentResult,
            DbServiceSR dbConnection)
            throws ServerOperationFailed {

        try {
            long workItemId = new Long(event.eventType.substring(
                    event.eventType.indexOf(":")+1,
                    event.eventType.length())).longValue();
            WorkItemStruct wis = null;
            WorkItemStruct[] wisarray = null;
            int[] newWIState = null;
            int m = 0;

            //  get workitems
            wis = dbConnection.getWorkItemWIId(workItemId);
            // An item already in 8 fails with 10541 "already accepted" and one in 4 with 10558
            // "currently inactive".
            if (wis.state == 8) {
                throw new ServerOperationFailed(10541,"already accepted");
            } else if (wis.state == 4){
                throw new ServerOperationFailed(10558,"currently inactive");
            }
            wisarray = dbConnection.getActivityWorkItems(
            		actInst.getActivityInstanceId());
            // An item in 6 may be accepted only while no item of the activity is in 8; the check
            // runs on the list read before any update.
            if (wis.state == 6){
                // a declined work item may only be accepted while no other one is accepted
                boolean flag = false;
                for (m=0;m<wisarray.length;m++){
                    if (wisarray[m].state == 8){
                        flag = true;
                        break;
                    }
                }
                if (flag)
                    throw new ServerOperationFailed(10541,"already accepted");
            }

            // Items in 3 and in 15 are moved to 4 in two bulk updates, and only then is the chosen
            // item set to 8, so it ends at 8 even if a bulk update had just moved it to 4.
            dbConnection.setActivityWIStates(
                    actInst.getActivityInstanceId(),
                    3,
                    4);
            dbConnection.setActivityWIStates(
                    actInst.getActivityInstanceId(),
                    15,
                    4);


            dbConnection.setWorkItemState(workItemId, 8);
            //  now go through things and fill in what the new states will be
            newWIState = new int[wisarray.length];
            // newWIState replays the updates on the snapshot so notifications go only to changed
            // items; e.g. A in 3, B in 15, C in 6, accepting A gives A 8, B 4, C 6, so A and B are
            // reported and C is not.
            for (m=0; m<wisarray.length; m++){
                if (wisarray[m].state == 3 ||
                        wisarray[m].state == 15)
                    newWIState[m] = 4;
                else newWIState[m] = wisarray[m].state;
                if (wisarray[m].workItemId == workItemId)
                    newWIState[m] = 8;
            }
            //  fire off notifications for those workitems
            //  whose state has changed
            NotificationInfo ni = null;
            WINotificationData nd = null;
            for (m=0; m<wisarray.length; m++){
                if(newWIState[m] != wisarray[m].state){
                    ni = new NotificationInfo();
                    nd = new WINotificationData();
                    nd.eventType = NotificationTypeEnum.StateChange.value();
                    nd.eventClass = NotificationClassEnum.WorkItem.value();
                    nd.activityInstanceId = wis.activityInstanceId;
                    nd.processInstanceId = wis.processInstanceId;
                    nd.workItemId = wisarray[m].workItemId;
                    nd.activityLabel = wis.label;
                    nd.processInstanceLabel = procInst.getLabel();
                    nd.processInstanceTitle = procInst.getTitle();
                    nd.timeStamp = System.currentTimeMillis();
                    nd.responsible = wisarray[m].responsible;
                    nd.workItemState = newWIState[m];
                    nd.priority = procInst.getPriority();
                    nd.templateIdentifier = wisarray[m].templateIdentifier;
                    nd.processDefinitionLabel = wisarray[m].processDefinitionLabel;
                    ni.data = nd;
                    enactmentResult.addNotificationEvent(ni);
                }
            }
            return enactmentResult;
        }
        catch (Exception e){
            dLog.prn(0,"handleAccept: " + e);
            dLog.prn(e);
            throw new ServerOperationFailed(10456,e);
        }
    }

    /**
     * Declines one work item, named after ':' in the event type. Items parked in 4 by an earlier
     * accept become workable again, and when every item ends declined the process owners get
     * active items. Notifications report owner changes and each changed item; failures are logged
     * with a stack trace and rethrown as 10456.
     */
    protected EventSet handleDecline (
            ProcessInstanceER procInst,
            ActivityInstanceStruct actInst,
            TWFEvent event,
            EventSet enactmentResult,
            DbServiceSR dbConnection) throws ServerOperationFailed
    {
        try {

            long workItemId = new Long(event.eventType.substring(
                    event.eventType.indexOf(":")+1,
                    event.eventType.length())).longValue();
            WorkItemStruct wis = null;
            WorkItemStruct[] wisarray = null;
            long[] wiIds = null;
            boolean flag = true;
            String[] owners = null;
            int[] newWIState = null;
            Vector ownersWithNoWorkitems = null;
            int m = 0;
            WorkItemStruct[] ownerWorkitems = null;

            //  get workitems (all) of this activity
            wis = dbConnection.getWorkItemWIId(workItemId);
            // An item already in 6 fails with 10542, and one in 4 with 10558 "currently inactive".
            if (wis.state == 6) {
                throw new ServerOperationFailed(10542);
            } else if (wis.state == 4){
                throw new ServerOperationFailed(10558,"currently inactive");
            }

            wisarray = dbConnection.getActivityWorkItems(
                    actInst.getActivityInstanceId());

            //  if we are declining from accepted, then set the inactive
            //  work items back to active.
            if (wis.state == 8) {
                // Declining the accepted item (state 8) moves every item the accept parked in 4
                // back to 3, so the remaining responsibles can act again.
                dbConnection.setActivityWIStates(
                        actInst.getActivityInstanceId(),
                        4,
                        3);
            }
            //  now actually set the state of the wi we are declining
            dbConnection.setWorkItemState(workItemId, 6);

            //  now go through things and fill in what the new states will be
            newWIState = new int[wisarray.length];
            // newWIState replays the updates on the snapshot: every 4 becomes 3 and the declined
            // item 6; e.g. A in 8, B in 4, C in 4, declining A gives A 6, B 3, C 3, so not all are
            // declined.
            for (m=0; m<wisarray.length; m++) {
                if (wisarray[m].state == 4)
                    newWIState[m] = 3;
                else newWIState[m] = wisarray[m].state;
                if (wisarray[m].workItemId == workItemId)
                    newWIState[m] = 6;
            }

            //  check if all workitems are in declined state,
            //  if so, we have work to do.
            for (m=0; m<wisarray.length; m++){
                // flag stays true only when every expected state is 6, which also holds when the
                // activity has no work items at all.
                if (newWIState[m] != 6){
                    flag = false;
                    break;
                }
            }

            //  if all workitems are declined
            //  first try to set all workitems for a particular owner
            //  to active again
            if (flag) {
                // When all are declined, each owner's first work item matched by case-insensitive
                // responsible is set back to 3 and collected, and owners without one are gathered.
                // ownerWorkitems has one slot per owner, filled once per owner either here or in
                // the creation loop; e.g. owners {"o1","o2"} with items for "o1" and "u1"
                // reactivate o1's item and create one for "o2".
                owners = procInst.getOwners();
                ownersWithNoWorkitems = new Vector();
                boolean foundOwner = false;
                int n = 0;
                int ownerWorkitemsIndex = 0;
                ownerWorkitems = new WorkItemStruct[owners.length];
                for (m=0; m<owners.length; m++){
                    foundOwner = false;
                    for (n=0; n<wisarray.length; n++){
                        if (owners[m].equalsIgnoreCase(wisarray[n].responsible)){
                            dbConnection.setWorkItemState(
                                    wisarray[n].workItemId,
                                    3);
                            ownerWorkitems[ownerWorkitemsIndex++] = wisarray[n];
                            // Updating newWIState also makes the reactivated item appear in the
                            // state change notifications at the end.
                            newWIState[n] = 3;
                            foundOwner = true;
                            break;
                        }
                    }
                    if (!foundOwner)
                        ownersWithNoWorkitems.addElement(owners[m]);
                }
                //  now create workitems for the owners that have none
                long workItemCreateTime = System.currentTimeMillis();
                // A new active work item is created for each owner without one, copying activity,
                // label and process ids from the declined item; the stored struct fills the next
                // slot of ownerWorkitems.
                for (m=0; m<ownersWithNoWorkitems.size(); m++){
                    WorkItemStruct wi = new WorkItemStruct();
                    wi.workItemId         = LookupService.getDbObjectId(DbObjectTypeEnum.WorkItem, dbConnection);
                    wi.activityInstanceId = wis.activityInstanceId;
                    wi.responsible        = (String)ownersWithNoWorkitems.elementAt(m);
                    wi.state              = WorkItemStatesEnum.Active.value();
                    workItemCreateTime    = System.currentTimeMillis();
                    wi.createdTime        = workItemCreateTime;
                    wi.priority           = procInst.getPriority();
                    wi.label              = wis.label;
                    wi.processInstanceId  = wis.processInstanceId;
                    wi.processInstanceLabel = "";
                    wi.processInstanceTitle = "";
                    wi.processDefinitionLabel = "";
                    wi.templateIdentifier = "";
                    wi = dbConnection.createWorkItem(wi);
                    ownerWorkitems[ownerWorkitemsIndex++] = wi;
                }

                // The assignees become the previous list followed by the owners that had no work
                // item; owners whose existing item was reactivated are not appended.
                Vector responsiblesVect = new Vector();
                String[] responsibles = procInst.getActivityAssignees(
                        actInst.getActivityInstanceId());
                for (n=0; n<responsibles.length; n++)
                    responsiblesVect.addElement(responsibles[n]);
                for (n=0; n<ownersWithNoWorkitems.size(); n++)
                    responsiblesVect.addElement(ownersWithNoWorkitems.elementAt(n));
                responsibles = new String[responsiblesVect.size()];
                responsiblesVect.copyInto(responsibles);
                procInst.setActivityAssignees(wis.activityInstanceId, responsibles);
            }

            NotificationInfo ni = null;
            WINotificationData nd = null;
            if (flag) {
                for (m=0; m<ownersWithNoWorkitems.size(); m++){
                    //  first a notification for the deletion of the workitems
                    //  of the declined responsible
                    WorkItemStruct wit = ownerWorkitems[m];
                    ni = new NotificationInfo();
                    nd = new WINotificationData();
                    nd.eventType = NotificationTypeEnum.Delete.value();
                    nd.eventClass = NotificationClassEnum.WorkItem.value();
                    nd.activityInstanceId = wit.activityInstanceId;
                    nd.processInstanceId = wit.processInstanceId;
                    nd.workItemId = wit.workItemId;
                    nd.activityLabel = wit.label;
                    nd.processInstanceLabel = procInst.getLabel();
                    nd.processInstanceTitle = procInst.getTitle();
                    nd.timeStamp = System.currentTimeMillis();
                    nd.responsible = ownerWorkitems[m].responsible;
                    nd.workItemState = 3L;
                    nd.templateIdentifier = wit.templateIdentifier;
                    nd.processDefinitionLabel = wit.processDefinitionLabel;
                    ni.data = nd;
                    enactmentResult.addNotificationEvent(ni);
                }

                // One Create notification per owner, taken from ownerWorkitems in owner order and
                // reporting the Active state.
                for (m=0; m<owners.length; m++){
                    ni = new NotificationInfo();
                    nd = new WINotificationData();
                    nd.eventType = NotificationTypeEnum.Create.value();
                    nd.eventClass = NotificationClassEnum.WorkItem.value();
                    nd.activityInstanceId = wis.activityInstanceId;
                    nd.processInstanceId = wis.processInstanceId;
                    nd.workItemId = ownerWorkitems[m].workItemId;
                    nd.activityLabel = wis.label;
                    nd.processInstanceLabel = procInst.getLabel();
                    nd.processInstanceTitle = procInst.getTitle();
                    nd.timeStamp = System.currentTimeMillis();
                    nd.responsible = ownerWorkitems[m].responsible;
                    nd.workItemState = WorkItemStatesEnum.Active.value();
                    nd.priority = procInst.getPriority();
                    nd.templateIdentifier = wis.templateIdentifier;
                    nd.processDefinitionLabel = wis.processDefinitionLabel;
                    ni.data = nd;
                    enactmentResult.addNotificationEvent(ni);
                }
            }

            // now just send the normal state changed messages

            for (m=0; m<wisarray.length; m++){
                // Finally every snapshot item whose expected state differs from its read state
                // gets a state change notification, including the declined item and any
                // reactivated ones.
                if(newWIState[m] != wisarray[m].state){
                    ni = new NotificationInfo();
                    nd = new WINotificationData();
                    nd.eventType = NotificationTypeEnum.StateChange.value();
                    nd.eventClass = NotificationClassEnum.WorkItem.value();
                    nd.activityInstanceId = wis.activityInstanceId;
                    nd.processInstanceId = wis.processInstanceId;
                    nd.workItemId = wisarray[m].workItemId;
                    nd.activityLabel = wis.label;
                    nd.processInstanceLabel = procInst.getLabel();
                    nd.processInstanceTitle = procInst.getTitle();
                    nd.timeStamp = System.currentTimeMillis();
                    nd.responsible = wisarray[m].responsible;
                    nd.workItemState = newWIState[m];
                    nd.priority = procInst.getPriority();
                    nd.templateIdentifier = wisarray[m].templateIdentifier;
                    nd.processDefinitionLabel = wisarray[m].processDefinitionLabel;
                    ni.data = nd;
                    enactmentResult.addNotificationEvent(ni);
                }
            }

            return enactmentResult;
        } catch (Exception e){
            dLog.prn(0,"handleDecline: " + e);
            dLog.prn(e);
            throw new ServerOperationFailed(10456,e);
        }
    }

    /**
     * Completes the activity through the obligation arrow whose label matches the event type,
     * ignoring any suffix after the last ':'. It activates that arrow, records the actor, runs
     * epilogs, removes work items and timers, flags and saves the event, and moves the activity to
     * state 5. Notifications for the deleted items and the state change close the result; failures
     * rethrow as 10456.
     */
    protected EventSet commitChoice(
            ProcessInstanceER procInst,
            ActivityInstanceStruct actInst,
            TWFEvent event,
            EventSet enactmentResult,
            DbServiceSR dbConnection) throws ServerOperationFailed {

        String eventtype = null;
        // Only the text before the last ':' is matched, e.g. "Approve:u1" gives "Approve" and
        // "a:b:c" gives "a:b"; a type without ':' is used whole.
        if (event.eventType.lastIndexOf(":") != -1)
            eventtype = event.eventType.substring(0, event.eventType.lastIndexOf(":"));
        else
            eventtype = event.eventType;
        ArrowInstanceStruct[] oblgs = null;
        int i = 0;
        long choiceArwInstId = 0;
        try {
            oblgs = procInst.getObligations(actInst.getActivityInstanceId());
            for (i = 0; i < oblgs.length; i++) {
                // The matching obligation's arrow instance id becomes the consumer of the
                // activation; "__EditActivate" without a match passes with that id left at 0, and
                // any other unmatched type fails as illegal.
                if (eventtype.equals(oblgs[i].label)) {
                    choiceArwInstId = oblgs[i].arrowInstanceId;
                    break;
                }
            }
            if (i >= oblgs.length) {
                if (event.eventType.equals("__EditActivate"))
                    ;
                else
                    throw new ServerOperationFailed(10456, "Illegal event : " + eventtype);
            }
            // The new "__Activate" event is produced by this activity, consumed by the chosen
            // arrow, inherits responsible, process instance and transaction flag from the incoming
            // event, and starts unhandled.
            TWFEvent evt = new TWFEvent();
            evt.eventType = "__Activate";
            evt.eventCode = HistoryEventCodeEnum.Activate.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = event.responsible;
            evt.isHandled = 0; //new event
            evt.producerType = WFElement.METATYPE_ACTIVITY;
            evt.producerId = event.consumerId;
            evt.consumerType = WFElement.METATYPE_ARROW;
            evt.consumerId = choiceArwInstId;
            evt.processInstanceId = event.processInstanceId;
            evt.procInst = event.procInst;
            evt.inTxn = actInst.isInTxn();

            // call the arrow type handler directly
            ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow",false, true, true);
            arrwType.handleEvent(evt, dbConnection, enactmentResult);

            enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId));

            //choice may change current activity actor
            procInst.setActivityActor(event.responsible, event.consumerId);

            // The event's responsible has just been recorded as the activity actor, so the epilog
            // context built here already sees it.
            ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());
			 /*  Start Epilog Scripts if this activity has one when an activity is completed*/

            ActivityDefinitionStruct actDefEpilog = null;
            // The definition is read only when an epilog flag is set; the epilog script runs
            // before the epilog JavaActionSet, and both run after the arrow is activated and
            // before any work item is removed.
            if (ActivityFlags.hasEpilogScript(actInst.getFlags()) ||
                    ActivityFlags.hasEpilogJAction(actInst.getFlags())) {
                 actDefEpilog = (ActivityDefinitionStruct) dbConnection.getActivityDefinition(actInst.getActivityDefinitionId());
            }

            /*  Start epilog script if this activity has one */
            if (ActivityFlags.hasEpilogScript(actInst.getFlags()))
                sec.evaluateScript(actDefEpilog.epilogueScript,
                        ScriptTypesEnum.from_int(2).toString());

            /*  Start epilog JavaActionSet if this activity has one */
            if (ActivityFlags.hasEpilogJAction(actInst.getFlags())) {

                JavaActionEngine.executeJavaActionSet(actDefEpilog.epilogueJavaActionSet, sec);
            }
            NotificationInfo ni = null;
            WINotificationData nd = null;
            WorkItemStruct[] wiStruct = null;
            long workItemCompleteTime = System.currentTimeMillis();
            // Work items are read and deleted in one step; the returned snapshot drives the Delete
            // notifications below.
            wiStruct = deleteWorkItems(actInst, dbConnection);

            //  delete all timers
            if (ActivityFlags.hasTimers(actInst.getFlags())) {
                // Timers are touched only when the activity has the timer flag: activity timer
                // instances are flagged handled and the process instance's timer list for this
                // activity is cleared.
                deleteTimerEvents(actInst.getActivityInstanceId(), dbConnection);
                TimerInstanceStruct[] timers = new TimerInstanceStruct[actInst.getTimers().length];
                procInst.setActivityTimers(actInst.getActivityInstanceId(), null);
            }

            //  mark the consumed event as handled
            event.isHandled = 1;
            // The consumed event is flagged handled and saved through updateDBObj before the
            // activity moves to state 5.
            event.updateDBObj();
            procInst.setActivityState(event.consumerId, 5);
            String procLabel = null;
            String procTitle = null;
            int procPriority = -1;
            procLabel = procInst.getLabel();
            procPriority = procInst.getPriority();
            procTitle = procInst.getTitle();

            //  first, delete all active work items
            for (i = 0; i < wiStruct.length; i++) {
                // All Delete notifications share the single completion time taken before the work
                // items were deleted.
                ni = new NotificationInfo();
                nd = new WINotificationData();
                nd.eventType = NotificationTypeEnum.Delete.value();
                nd.eventClass = NotificationClassEnum.WorkItem.value();
                nd.activityInstanceId = actInst.getActivityInstanceId();
                nd.processInstanceId = actInst.getProcessInstanceId();
                nd.workItemId = wiStruct[i].workItemId;
                nd.activityLabel = actInst.getActivityLabel();
                nd.processInstanceLabel = procLabel;
                nd.processInstanceTitle = procTitle;
                nd.timeStamp = workItemCompleteTime;
                nd.responsible = wiStruct[i].responsible;
                nd.workItemState = wiStruct[i].state;
                nd.priority = procPriority;
                nd.templateIdentifier = wiStruct[i].templateIdentifier;
                nd.processDefinitionLabel = wiStruct[i].processDefinitionLabel;
                ni.data = nd;
                enactmentResult.addNotificationEvent(ni);
            }
            ni = new NotificationInfo();
            AINotificationData aind = new AINotificationData();
            aind.eventType = NotificationTypeEnum.StateChange.value();
            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId = actInst.getActivityInstanceId();
            aind.processInstanceId = actInst.getProcessInstanceId();
            aind.activityInstanceState = 5L;
            ni.data = aind;
            enactmentResult.addNotificationEvent(ni);
            return enactmentResult;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"commitChoice: " + sof);
            throw sof;
        }

    }

    /**
     * Handles a fired activity timer. The current process data values and the timer's definition
     * are passed to the timer type's resolveTimerTask, which may add to the result set and returns
     * the next TimedEvent or null. A returned event is persisted as a new timer instance for this
     * activity. The firing event's history row is flagged handled and the process instance's timer
     * list for the activity is replaced.
     */
    protected EventSet handleTimerEvent(TWFEvent event,
                                        ProcessInstanceER procInst,
                                        ActivityInstanceStruct actInst,
                                        EventSet enactmentResult,
                                        DbServiceSR dbConnection) throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)dLog.prn("handleTimerEvent(event, procInst, procDef, actInst, dbcon)");
        DataSetDefinitionStruct sourceDataSet = null;
        DataSetDefinitionElementStruct[] sourceDataSetElems = null;
        String[] eleNames = null;
        try {
            // As during activation, the values of every element in the process data set are
            // gathered by name from the data set definition.
            sourceDataSet = dbConnection.getProcessDataSetDefinition(procInst.getProcDefId());
            sourceDataSetElems = sourceDataSet.elements;
            eleNames = new String[sourceDataSetElems.length];
            for (int k = 0; k < eleNames.length; k++)
                eleNames[k] = sourceDataSetElems[k].name;
            NameValueStruct [] avl = null;
            avl = procInst.getProcessDataSetElements(eleNames);
            TimerEngine te = ServerEnvServices.te;
            ActivityTimerType tt = (ActivityTimerType) te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));
            ActivityTimerDefinitionStruct atds = null;
            // The firing event's producerId names the timer instance, and through it the activity
            // timer definition is loaded.
            TimerInstanceStruct tis = dbConnection.getTimerInstance(event.producerId);
            atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);
            TimedEvent tEvt = tt.resolveTimerTask(atds, avl, event, enactmentResult);
            TimerInstanceStruct[] timerStruct = null;
            // A follow-up timer is created only when both a next event and a definition exist,
            // with the same producer, consumer and responsible wiring used at activation.
            if (tEvt != null && atds!= null) {
                timerStruct = new TimerInstanceStruct[1];
                tEvt.timerInstanceId = ls.getDbObjectId(DbObjectTypeEnum.TimerInstance, dbConnection);
                tEvt.timerDefinitionId = atds.timerDefinitionId;
                tEvt.eventType = "__TimerEvent";
                tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
                tEvt.producerType = WFElement.METATYPE_ACTIVITY;
                tEvt.producerId = actInst.getActivityInstanceId();
                tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
                tEvt.consumerId = tEvt.timerInstanceId;
                tEvt.isHandled = 0; //new event
                tEvt.timestamp = new Date().getTime();
                tEvt.responsible = new Long(actInst.getActivityInstanceId()).toString();
                tEvt.processInstanceId = actInst.getProcessInstanceId();
                tis = tEvt.updateDBObject();
                timerStruct[0] = tis;

                te = ServerEnvServices.te;
                TimerInstanceStruct tmpTimerStruct = TimerEngine.createEvent(tEvt, dbConnection);
                enactmentResult.addTimerEvent(tmpTimerStruct);
            }
            // The history row of the firing event is flagged 1 whether or not a follow-up timer
            // was created.
            dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, 1);
            //Set the activityinstance object in processinstance with corresponding timerinstanceid struct
            if (tEvt == null) {
                // Without a follow-up, the timer list holds a single struct carrying only the
                // fired instance id; with one, it holds the new instance. If an event came back
                // but no definition did, the list is left as it was.
                TimerInstanceStruct[] ts = new TimerInstanceStruct[1];
                ts[0] = new TimerInstanceStruct();
                ts[0].timerInstanceId = event.producerId;
                procInst.setActivityTimers(actInst.getActivityInstanceId(), ts);
            } else {
                if (timerStruct != null)
                    procInst.setActivityTimers(actInst.getActivityInstanceId(), timerStruct);
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"handleTimerEvent: " + sof);
            throw sof;
        }
        return enactmentResult;
    }

    /**
     * Timer instances of the activity are not removed: only those whose event code is the
     * ActivityTimer value are flagged handled with 1, others are skipped, and a null or empty list
     * does nothing.
     */
    protected void deleteTimerEvents(long activityInstanceId, DbServiceSR dbConnection) throws ServerOperationFailed{
        if (DebugLog.TRACE_INF)dLog.prn("deleteTimerEvents(activityInstanceId = " +
             activityInstanceId + " )");
        TimerInstanceStruct[] tiss = null;

        try{
            tiss = dbConnection.getTimerInstanceForActInst(activityInstanceId);
            if (tiss != null && tiss.length > 0) {
                for (int i = 0; i < tiss.length; i++) {
                    TimerInstanceStruct tis = tiss[i];
                    if (tis.eventCode == TimerTypeEnum.ActivityTimer.value())
                        dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tis.timerInstanceId, 1);
                }
            }
        }catch (Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"deleteTimerEvents: " + sof);
            throw sof;
        }
    }

    /**
     * Each responsible's work item is read and then deleted, and the read structs are returned in
     * responsible order for callers to report; a null responsible list raises a
     * NullPointerException that is rewrapped as 10456.
     */
    protected WorkItemStruct[] deleteWorkItems(ActivityInstanceStruct actInst, DbServiceSR dbConnection) throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)dLog.prn("deleteWorkItems(activityInstanceId = " + actInst.getActivityInstanceId() + " )");
        try{
            String[] responsibles = null;
            responsibles = dbConnection.getActivityResponsibles(
                    actInst.getActivityInstanceId());
            WorkItemStruct[] wis = new WorkItemStruct[responsibles.length];
            for (int i = 0; i < responsibles.length; i++) {
                wis[i] = dbConnection.getWorkItem(actInst.getActivityInstanceId(),
                        responsibles[i]);
                dbConnection.deleteWorkItem(actInst.getActivityInstanceId(), responsibles[i]);
            }
            return wis;
        } catch (Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"deleteWorkItems: " + sof);
            throw sof;
        }
    }

    /**
     * Keeps, in the original order and spelling, only users whose lowercased name is a key of the
     * directory's allowed users table; duplicates stay, and a null table returns the input
     * unchanged. E.g. {"U1","u2"} with only the key "u1" gives {"U1"}, and with no allowed user it
     * gives an empty array, which the caller later replaces by the owners.
     */
    private String[] getAllowedRespList (String[] origUsers) throws Exception{
        if (DebugLog.TRACE_INF)dLog.prn("getAllowedRespList(origUsers)");
        Vector newUsersList = new Vector();
        DirSession dirSession = LookupService.getDirectoryService();
        Hashtable userListTable = dirSession.getAllowedUsersList();
        if (userListTable != null) {
            for (int i = 0; i < origUsers.length ; i++) {
                String userDN = (String)userListTable.get(origUsers[i].toLowerCase());
                if ( userDN != null){
                    newUsersList.addElement(origUsers[i] );
                }
            }
            String [] newUsers = new String[newUsersList.size()];
            newUsersList.copyInto(newUsers);
            origUsers = newUsers;
        }
        return origUsers;
    }
}
