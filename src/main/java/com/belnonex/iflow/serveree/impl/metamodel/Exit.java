package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ProcessFlags;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;

/**
 * This class represents the Exit Activity Type. It handle events sent to Exit
 */
public class Exit extends ActivityType
{
    /**
     * debug log of this class
     */
    private DebugLog dLog = new DebugLog("Exit");

    private LookupService ls;

    /**
     * This is the contructor of the Exit Activity Type object.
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
    public Exit(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript)
    {
        super(name, type, description, hasWorkItem, hasBodyScript,
                hasEpilogScript);
    }

    /**
     * Handles events sent to the Exit node. The commit script and commit java
     * actions of the process are executed, a close history event is recorded,
     * the closed time of the process is set and the Activity Instance's state
     * is changed to completed.
     * 
     * @param event
     *            event to be handled
     * @param dbConnection
     *            database services
     * @return EventSet object which collects events that mainly modify the
     *         state of the process, have associated notifications, etc.
     * @exception ServerOperationFailed
     *                catch the error and rethrow as ServerOperationFailed
     */
    public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection)
            throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("handleEvent(event)");
        EventSet enactmentResult = new EventSet();
        ProcessInstanceER procInst = null;
        ActivityInstanceStruct actInst = null;
        ArrowInstanceStruct[] expts = null;
        ProcessInstanceStruct ps = null;
        int i = 0;

        try
        {
            procInst = event.procInst;
            actInst = procInst.getActivityInstance(event.consumerId);
            ps = procInst.getAllDetails(null);
            if (actInst == null)
            {
                throw new ServerOperationFailed(
                        10215);
            }

            expts = procInst.getExpectations(actInst.getActivityInstanceId());
            for (i = 0; i < expts.length; i++)
            {
                if (event.eventType.equals(expts[i].label))
                    break;
            }

            // check if the received event is an invalid event
            if (i >= expts.length
                    && !event.eventType.equals("__EditActivate"))
            {
                throw new ServerOperationFailed(
                        10456,
                        "Illegal event: " + event.eventType);
            }

            // The process definition is loaded only when a commit script or commit java action
            // exists, and those run before the process is closed.
            if (ProcessFlags.hasCommitScript(ps.flags)
                    || ProcessFlags.hasCommitJAction(ps.flags))
            {
                ProcessDefinitionStruct procDefStruct = null;

                procDefStruct = dbConnection.getProcessDefinition(procInst
                        .getProcDefId());
                // finally execute the commit scripts
                ServerEnactmentContextImpl sec = 
                    new ServerEnactmentContextImpl(
                            procInst, actInst.getActivityInstanceId());
                if (ProcessFlags.hasCommitScript(ps.flags))
                {
                    sec.evaluateScript(procDefStruct.commitScript,
                            ScriptTypesEnum
                                    .from_int(
                                            4)
                                    .toString());
                }
                if (ProcessFlags.hasCommitJAction(ps.flags))
                {
                    JavaActionEngine.executeJavaActionSet(
                            procDefStruct.commitJavaActionSet, sec);
                }
            }

            event.isHandled = 1;

            // Close the process:
            // Create a history event:
            TWFEvent evt = new TWFEvent();
            evt.historyId = LookupService.getDbObjectId(
                            DbObjectTypeEnum.History, dbConnection);
            evt.eventType = "__Close:"
                    + actInst.getActivityLabel();
            evt.eventCode = HistoryEventCodeEnum.Exit.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = "__process";
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_ACTIVITY;
            evt.producerId = event.consumerId;
            evt.consumerType = WFElement.METATYPE_PROCESS;
            evt.consumerId = event.processInstanceId;
            evt.processInstanceId = event.processInstanceId;
            evt.procInst = procInst;

            evt.updateDBObj();
            enactmentResult.addEnactmentEvent(evt);

            // history event to database
            dbConnection.createHistory(evt.getDBObj());

            // finally, set ProcessInstance's ClosedTime and State.
            long closedTime = System.currentTimeMillis();
            // update this into the ProcessInstance table of the database
            dbConnection.updatePFClosedTime(DbObjectTypeEnum.ProcessInstance,
                    evt.consumerId, closedTime);
            procInst.setActivityState(event.consumerId,
                                      5);
            // also set the closetime in memory
            procInst.setClosedTime(closedTime);

            // send notification for state update
            NotificationInfo ni = new NotificationInfo();
            AINotificationData aind = new AINotificationData();
            aind.eventType = NotificationTypeEnum.StateChange.value();
            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId = actInst.getActivityInstanceId();
            aind.processInstanceId = actInst.getProcessInstanceId();
            aind.activityInstanceState = 5L;
            ni.data = aind;
            enactmentResult.addNotificationEvent(ni);
            // set the procInst to null, so that it can be garbage collected
            procInst = null;
        }
        catch (Exception e)
        {
            ServerOperationFailed sof =
                new ServerOperationFailed(
                    10456, e);
            dLog.prn(0, "handleEvent :" + sof);
            if (e instanceof ServerOperationFailed)
            {
                throw (ServerOperationFailed)e;
            }
            else
            {
                throw sof;
            }
        }
        return enactmentResult;
    }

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
        return ActivityTypeEnum.ExitNode;
    }
}
