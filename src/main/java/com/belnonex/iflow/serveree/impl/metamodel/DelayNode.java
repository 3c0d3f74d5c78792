package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.ActivityTimerType;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;

/**
 * This class represents the Delay Node Activity Type. It handle events sent to
 * Delay Node
 */
public class DelayNode extends ActivityType
{
    /**
     * declaration of a self instance of debug log
     */
    private DebugLog dLog = new DebugLog("DelayNode");

    private LookupService ls;

    /**
     * This is the contructor of the Delay Node Activity Type object.
     * 
     * @param name
     *            name of the Activity Type
     * @param type
     *            type of the Activity Type
     * @param description
     *            description of the Activity Type
     * @param hasWorkItem
     *            boolean value to describe if the Activity Type will have a
     *            work item to execute
     */
    public DelayNode(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript)
    {
        super(name, type, description, hasWorkItem, hasBodyScript,
                hasEpilogScript);
    }

    /**
     * Handles events sent to the Delay Node. On activation the body script
     * and body java actions of the Activity Type are executed; if the activity
     * has timers, they are put on the timer queue and the Activity Instance
     * waits for them, otherwise the node is completed directly. A timer event
     * received while waiting completes the node.
     * 
     * @param event
     *            event to be handled
     * @param dbs
     *            database services
     * @return EventSet object which collects events that mainly modify the
     *         state of the process, have associated notifications, etc.
     * @exception ServerOperationFailed
     *                catch the error and rethrow as ServerOperationFailed
     */
    public EventSet handleEvent(TWFEvent event, DbServiceSR dbs)
            throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("handleEvent(event,dbservices)");
        EventSet enactmentResult = new EventSet();
        ProcessInstanceER procInst = null;
        ActivityInstanceStruct actInst = null;
        ActivityDefinitionStruct actDef = null;
        ArrowInstanceStruct[] expts = null;
        int i = -1;

        try
        {
            // get the activity instance object and check if not null
            procInst = event.procInst;
            actInst = procInst.getActivityInstance(event.consumerId);
            if (actInst == null)
            {
                throw new ServerOperationFailed(10215);
            }

            // the state of activity instance should either be 0, 5 or 3,
            // or else throw exception
            expts = procInst.getExpectations(actInst.getActivityInstanceId());
            // The loop leaves i equal to expts.length when no expectation label matches the event
            // type; the state checks below rely on that value to tell an expected event from an
            // unexpected one.
            for (i = 0; i < expts.length; i++)
            {
                if (event.eventType.equals(expts[i].label))
                    break;
            }
            switch (actInst.getState())
            {
            case 0:
            case 5:

                // If received event firing is timer event then
                // This is an invalid event and  ignore the event
                if (event.eventType.equals("__TimerEvent"))
                {

                    // A timer event arriving before the node has been activated is recorded in the
                    // history as handled with value 2 and dropped; returning null instead of an
                    // EventSet tells the caller that nothing was enacted.
                    event.isHandled = 2;
                    dbs
                            .updatePFisHandled(DbObjectTypeEnum.History,
                                    event.historyId, event.isHandled);
                    // do not update the event object and return null
                    return null;
                }

                // check if the received event is an invalid event
                if (i >= expts.length
                        && !event.eventType.equals("__EditActivate"))
                {
                    throw new ServerOperationFailed(
                            10456,
                            "Illegal event: " + event.eventType);
                }

                // evaluate the java actions and scripts of the activity
                actDef = dbs
                        .getActivityDefinition(actInst.getActivityDefinitionId());
                ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(
                        procInst, actInst.getActivityInstanceId());
                if (ActivityFlags.hasBodyScript(actInst.getFlags()))
                {
                    sec
                            .evaluateScript(actDef.bodyScript, ScriptTypesEnum
                                    .from_int(1).toString());
                }
                if (ActivityFlags.hasBodyJAction(actInst.getFlags()))
                {
                    JavaActionEngine.executeJavaActionSet(
                            actDef.bodyJavaActionSet, sec);
                }

                // If activity has no timers, directly complete the activity
                if (!ActivityFlags.hasTimers(actInst.getFlags()))
                {
                    enactmentResult = completeDelayNode(procInst, actInst,
                            actDef, event, enactmentResult, dbs);
                    return enactmentResult;
                }

                // if the activity definition has timer definitions, timers need
                // to be put on queue.
                // loop through the timer definitions of the activity definition
                // and
                // get the times.
                TimedEvent[] allTimerEvents = null;
                TimerInstanceStruct[] timerStruct = null;
                // Timer times can depend on process data, so every element of the process data set
                // is read by name and passed to the timer resolution.
                DataSetDefinitionStruct sourceDataSet = dbs
                        .getProcessDataSetDefinition(procInst
                                .getProcDefId());

                DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
                String[] eleNames = new String[sourceDataSetElems.length];
                for (int k = 0; k < eleNames.length; k++)
                {
                    eleNames[k] = sourceDataSetElems[k].name;
                }
                NameValueStruct[] avl = procInst
                        .getProcessDataSetElements(eleNames);
                allTimerEvents = new TimedEvent[actDef.timerDefinitions.length];
                timerStruct = new TimerInstanceStruct[actDef.timerDefinitions.length];
                int k = 0;
                // allTimerEvents is filled densely through k (its first k entries are the timers
                // that run), but timerStruct is indexed by j, so a definition that resolves to no
                // time leaves a gap in timerStruct. For example, with three definitions where the
                // second resolves to null, allTimerEvents is [e1, e3, null] and timerStruct is
                // [t1, null, t3].
                for (int j = 0; j < actDef.timerDefinitions.length; j++)
                {
                    TimerEngine te = ServerEnvServices.te;
                    ActivityTimerType tt = (ActivityTimerType) te.timerTypes
                            .get(new Long(TimerTypeEnum.ActivityTimer.value()));
                    TimedEvent tEvt = tt.resolveTimerTime(
                            actDef.timerDefinitions[j], avl, "DelayNode");

                    if (tEvt != null)
                    {
                        // Each resolved timer gets a new timer instance id, which is also used as
                        // its consumer id, so the timer engine addresses the event to that
                        // instance.
                        tEvt.timerInstanceId = LookupService.getDbObjectId(
                                DbObjectTypeEnum.TimerInstance, dbs);
                        tEvt.timerDefinitionId = actDef.timerDefinitions[j].timerDefinitionId;
                        // This event type is the one that case 3 accepts later to complete the
                        // node.
                        tEvt.eventType = "__TimerEvent";
                        tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
                        tEvt.producerType = WFElement.METATYPE_ACTIVITY;
                        tEvt.producerId = actInst.getActivityInstanceId();
                        tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
                        tEvt.consumerId = tEvt.timerInstanceId;
                        tEvt.isHandled = 0;
                        tEvt.timestamp = new Date().getTime();
                        tEvt.responsible = new Long(
                                actInst.getActivityInstanceId()).toString();
                        tEvt.processInstanceId = actInst
                                .getProcessInstanceId();
                        TimerInstanceStruct tis = tEvt.updateDBObject();
                        allTimerEvents[k++] = tEvt;
                        timerStruct[j] = tis;
                    }
                }

                // now create the timed events on the timer queue by looping
                // through all the timers
                // associated with this activitiy instance.
                for (int k1 = 0; k1 < k; k1++)
                {
                    TimerEngine te = ServerEnvServices.te;
                    TimerInstanceStruct tmpTimerStruct = te.createEvent(
                            allTimerEvents[k1], dbs);
                    enactmentResult.addTimerEvent(tmpTimerStruct);
                }

                // Set the previous received event as handled
                event.isHandled = 1;
                // set the state of activity instance to suspended
                procInst.setActivityState(event.consumerId,
                        3);
                // timerStruct is never null here, and its length is zero only when the definition
                // has no timer definitions.
                if (timerStruct != null && timerStruct.length > 0)
                {
                    procInst.setActivityTimers(event.consumerId,
                            timerStruct);
                }

                // Send a state change notification about the activity suspend
                NotificationInfo ni = null;
                ni = new NotificationInfo();
                AINotificationData aind = new AINotificationData();
                aind.eventType = NotificationTypeEnum.StateChange.value();
                aind.eventClass = NotificationClassEnum.ActivityInstance
                        .value();
                aind.activityInstanceId = actInst.getActivityInstanceId();
                aind.processInstanceId = actInst.getProcessInstanceId();
                aind.activityInstanceState = 3L;
                ni.data = aind;
                enactmentResult.addNotificationEvent(ni);
                break;

            case 3:
                // State of activity instance is suspended so TIMER_EVENT is
                // acceptable
                // If received event is in the expectations, it is a duplicate
                // and is ignored
                if (i < expts.length)
                {
                    dLog.prn(1, 10456,
                            "Duplicate event ignored: " + event.eventType
                                    + ", id: " + event.producerId);
                    event.isHandled = 1;
                    return enactmentResult;
                }
                // check for timerevent,edit deactivate
                if (!((event.eventType.equals("__TimerEvent")) || (event.eventType
                        .equals("__EditDeActivate"))))
                {
                    throw new ServerOperationFailed(
                            10456,
                            "Illegal event: " + event.eventType);
                }

                // Received event is EditDeActivate
                if (event.eventType.equals("__EditDeActivate"))
                {
                    // Deactivation while waiting marks the pending activity timers as handled and
                    // clears them from memory, so a timer firing later does not complete the node
                    // a second time.
                    if (ActivityFlags.hasTimers(actInst.getFlags()))
                    {
                        deleteTimerEvents(actInst.getActivityInstanceId(),
                                dbs);
                        procInst.setActivityTimers(actInst
                                .getActivityInstanceId(), null);
                    }

                    // Deactivation sets the same state 5 that completion uses, but it does not
                    // activate any obligations.
                    procInst.setActivityState(event.consumerId,
                            5);

                    NotificationInfo ni2 = null;
                    // send a state change notification
                    ni2 = new NotificationInfo();
                    AINotificationData aind2 = new AINotificationData();
                    aind2.eventType = NotificationTypeEnum.StateChange.value();
                    aind2.eventClass = NotificationClassEnum.ActivityInstance
                            .value();
                    aind2.activityInstanceId = actInst.getActivityInstanceId();
                    aind2.processInstanceId = actInst.getProcessInstanceId();
                    aind2.activityInstanceState = 5L;
                    ni2.data = aind2;
                    enactmentResult.addNotificationEvent(ni2);
                }
                else
                {
                    // Timer tasks are resolved and the timers are cleared first; completeDelayNode
                    // then activates the outgoing arrows.
                    handleTimerEvent(event, procInst, actInst, dbs,
                            enactmentResult);

                    // we need the activity definition for completing the
                    // delaynode
                    if (ActivityFlags.hasEpilogScript(actInst.getFlags())
                            || ActivityFlags.hasEpilogJAction(actInst
                                    .getFlags()))
                    {
                        actDef = dbs
                                .getActivityDefinition(actInst
                                        .getActivityDefinitionId());
                    }

                    // Now complete the activity
                    enactmentResult = completeDelayNode(procInst, actInst,
                            actDef, event, enactmentResult, dbs);
                }
                break;

            // Any other activity state is rejected.
            default:
                throw new ServerOperationFailed(
                        10456);
            }
        }
        catch (Exception e)
        {
            ServerOperationFailed sof =
                new ServerOperationFailed(
                    10456, e);
            dLog.prn(0, "handleEvent: " + sof);
            throw sof;
        }
        return enactmentResult;
    }

    /**
     * to get the Meta type information of this Object.
     */
    public int getMetaType()
    {
        return WFElement.METATYPE_ACTIVITY.value();
    }

    public int getType()
    {
        return getActivityType().value();
    }

    public ActivityTypeEnum getActivityType()
    {
        return ActivityTypeEnum.ActivityNode;
    }

    /**
     * to handle the time event and get the timed events created.
     */
    private void handleTimerEvent(TWFEvent event,
            ProcessInstanceER procInst,
            ActivityInstanceStruct actInst,
            DbServiceSR dbs,
            EventSet enactmentResult)
            throws ServerOperationFailed
    {
        String[] eleNames = null;
        NameValueStruct[] avl = null;

        try
        {
            DataSetDefinitionStruct sourceDataSet = dbs
                    .getProcessDataSetDefinition(procInst
                            .getProcDefId());

            DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
            eleNames = new String[sourceDataSetElems.length];
            for (int k = 0; k < eleNames.length; k++)
            {
                eleNames[k] = sourceDataSetElems[k].name;
            }
            avl = procInst.getProcessDataSetElements(eleNames);

            TimerEngine te = ServerEnvServices.te;
            ActivityTimerType tt = (ActivityTimerType) te.timerTypes
                    .get(new Long(TimerTypeEnum.ActivityTimer.value()));
            ActivityTimerDefinitionStruct atds = null;
            // The producer of a timer event is its timer instance, so producerId is used as the
            // timer instance id.
            TimerInstanceStruct tis = dbs.getTimerInstance(event.producerId);

            atds = dbs.getActivityTimerDefinition(tis.timerDefinitionId);
            tt.resolveTimerTask(atds, avl, event, "DelayNode", enactmentResult,
                    null);

            if (ActivityFlags.hasTimers(actInst.getFlags()))
            {
                deleteTimerEvents(actInst.getActivityInstanceId(), dbs);
                procInst.setActivityTimers(actInst.getActivityInstanceId(),
                                           null);
            }
        }
        catch (Exception e)
        {
            ServerOperationFailed sof =
                new ServerOperationFailed(
                    10456, e);
            dLog.prn(0, "handleTimerEvent: " + sof);
            throw sof;
        }
    }

    /**
     * this method will complete the delay node i.e. perform epiloge scripts and
     * java actions if defined and send activate event to all obligation arrows.
     * This method will be called on two scenarios, one while activating a
     * delay node that has no timers and other while handling the timer event
     * of this node
     */
    public EventSet completeDelayNode(ProcessInstanceER procInst,
            ActivityInstanceStruct actInst,
            ActivityDefinitionStruct actDef,
            TWFEvent event,
            EventSet enactmentResult,
            DbServiceSR dbs)
            throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("completeDelayNode()");
        ArrowInstanceStruct[] oblgs = null;

        try
        {
            // Activate all obligations!

            oblgs = procInst.getObligations(actInst
                    .getActivityInstanceId());
            // Each obligation arrow gets its own __Activate event, handled immediately within the
            // same EventSet. Arrow ids are recorded as modified so the caller can persist them.
            for (int i = 0; i < oblgs.length; i++)
            {
                TWFEvent evt = new TWFEvent();
                evt.eventType = "__Activate";
                evt.eventCode = 0;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = new Date().getTime();
                evt.responsible = "__process";
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_ACTIVITY;
                evt.producerId = event.consumerId;
                evt.consumerType = WFElement.METATYPE_ARROW;
                evt.consumerId = oblgs[i].arrowInstanceId;
                evt.processInstanceId = event.processInstanceId;
                evt.procInst = event.procInst;
                evt.inTxn = actInst.isInTxn();
                ArrowType arrwType = new Arrow("Arrow",
                                               ArrowTypeEnum.Arrow.value(), 
                                               "Arrow", false, true, true);
                arrwType.handleEvent(evt, dbs, enactmentResult);

                enactmentResult.addModifiedIds(
                        WFElement.METATYPE_ARROW,
                        new Long(evt.consumerId));
            }

            // now evaluate the java actions and scripts
            ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(
                    procInst, actInst.getActivityInstanceId());
            if (ActivityFlags.hasEpilogScript(actInst.getFlags()))
            {
                sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum
                        .from_int(2).toString());
            }

            if (ActivityFlags.hasEpilogJAction(actInst.getFlags()))
            {
                JavaActionEngine.executeJavaActionSet(
                        actDef.epilogueJavaActionSet, sec);
            }
            // reset the event to be handled
            event.isHandled = 1;

            // change the state of actinst to completed
            procInst.setActivityState(event.consumerId,
                                      5);

            // send Notification StateChange
            NotificationInfo ni = null;
            ni = new NotificationInfo();
            AINotificationData aind = new AINotificationData();
            aind.eventType = NotificationTypeEnum.StateChange.value();
            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId = actInst.getActivityInstanceId();
            aind.processInstanceId = actInst.getProcessInstanceId();
            aind.activityInstanceState = 5L;
            ni.data = aind;
            enactmentResult.addNotificationEvent(ni);
        }
        catch (Exception e)
        {
            ServerOperationFailed sof =
                new ServerOperationFailed(
                    10447, e);
            dLog.prn(0, "completeDelayNode: " + sof);
            throw sof;
        }
        return enactmentResult;
    }

    /**
     * this method marks the activity timers of the given activity instance as
     * handled.
     */
    private void deleteTimerEvents(long activityInstanceId,
            DbServiceSR dbConnection) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("deleteTimerEvents(activityInstanceId = "
                    + activityInstanceId + " )");
        TimerInstanceStruct[] tiss = null;

        try
        {
            tiss = dbConnection.getTimerInstanceForActInst(activityInstanceId);
        }
        catch (DbOperationFailed db)
        {
            dLog.prn(0, "deleteTimerEvents: " + db);
            throw new ServerOperationFailed(db.getErrorCode(), db);
        }

        // A null or empty result means there is nothing to mark.
        if (tiss != null && tiss.length > 0)
        {
            for (int i = 0; i < tiss.length; i++)
            {
                TimerInstanceStruct tis = tiss[i];

                if (tis.eventCode == TimerTypeEnum.ActivityTimer.value())
                {
                    try
                    {
                        dbConnection
                                .updatePFisHandled(
                                                DbObjectTypeEnum.TimerInstance,
                                                tis.timerInstanceId,
                                                1);
                    }
                    catch (DbOperationFailed db)
                    {
                        dLog
                                .prn(0, "deleteTimerEvents: "
                                        + db);
                        throw new ServerOperationFailed(db.getErrorCode(), db);
                    }
                }
            }
        }
    }
}
