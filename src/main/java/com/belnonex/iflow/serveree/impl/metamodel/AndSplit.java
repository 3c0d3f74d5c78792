package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;

/**
 * Class representing an AndSplit activity in a workflow process template, at
 * runtime. Inherits from {@link ActivityType}. This activity sends
 * "activation" signals in all outgoing Arrow of the workflow process template
 * instance.
 * <p>
 * When a AndSplit node is running,
 * it executes its Bodyscript and Epilogscript, if any, and then sends
 * obligation events of type "__Activate" to all of its outgoing Arrows. Then
 * it marks itself as closed.
 */
public class AndSplit extends ActivityType {

    private DebugLog dLog = new DebugLog("AndSplit");

    /**
     * Uses Super class constructor to instantiate
     */
    public AndSplit(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
        super(name, type, description, hasWorkItem, hasBodyScript,
                hasEpilogScript);
    }

    /**
     * Event handling method, to handle the events sent to this Activity
     * instance. In this method, we watch events whose type matches the label of
     * one of the entering Arrow instances. When such an event is received while
     * the activity is in Initial or Closed state, the activity sends an
     * obligation to all arrows and sets itself in a Closed state.
     *
     * @param event Event given to Activity for handling.
     * @param dbConnection Connection to the iFlow RDBMS
     * @return the set of results of the enactment
     * @throws ServerOperationFailed iF event can not be handled because of
     *             internal error in the server implementation or the Persistant
     *             store, it thows this exception
     */
    public EventSet handleEvent(TWFEvent event, com.belnonex.iflow.dbadapteree.intf.DbServiceSR dbConnection)
            throws ServerOperationFailed {

        if (DebugLog.TRACE_INF)
            dLog.prn("handleEvent(event, dbConnection)");

        EventSet enactmentResult = new EventSet();
        ProcessInstanceER procInst = null;
        ActivityInstanceStruct actInst = null;
        ArrowInstanceStruct[] expts = null;

        int i = -1;

        try {
            procInst = event.procInst;
            actInst = procInst.getActivityInstance(event.consumerId);
            // actInst is not null-checked here. A missing instance causes a NullPointerException,
            // which the catch block wraps as a ServerOperationFailed with code 10456.
            expts = procInst.getExpectations(actInst.getActivityInstanceId());

            // 1)Check if an incoming Arrow is empowered to Activate this Split.
            // quick & dirty
            for (i = 0; i < expts.length
                    && !event.eventType.equals(expts[i].label); i++) {
            }

            // 2)Get current activity state
            if (actInst.getState() != 0
                    && actInst.getState() != 5) {
                // Can Handle only Initial or Closed State
                throw new ServerOperationFailed(10456,
                        "can handle only Initial state");
            }

            // 3)Is the incoming Arrow allowed to Acivate this activity
            if ((i >= expts.length)
                    && !event.eventType.equals("__EditActivate")) {
                throw new ServerOperationFailed(10456,
                        "Illegal event : " + event.eventType);
            }

            // 4)Create the EnactmentContextServer Object.
            // Script evaluation is needed, so make the enactment context
            ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());

            // The body script runs before the epilog script and Java actions, and all of them run
            // before any outgoing arrow is activated, so the arrows see their effects.
            if (ActivityFlags.hasBodyScript(actInst.getFlags())) {
                ActivityDefinitionStruct actDef = null;
                actDef = dbConnection.getActivityDefinition(actInst
                        .getActivityDefinitionId());

                // BodyScript-Evalution
                sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
            }

            // 5)Execute the Epilog Script.
            if (ActivityFlags.hasEpilogScript(actInst.getFlags())
                    || ActivityFlags.hasEpilogJAction(actInst.getFlags())) {
                ActivityDefinitionStruct actDef = null;
                // The definition is fetched a second time when both a body and an epilog are
                // flagged. The two reads are independent of each other.
                actDef = dbConnection.getActivityDefinition(actInst

                        .getActivityDefinitionId());
                if (ActivityFlags.hasEpilogScript(actInst.getFlags())) {
                    // Evaluate Epilog-Script
                    sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
                }

                if (ActivityFlags.hasEpilogJAction(actInst.getFlags())) {
                    JavaActionEngine.executeJavaActionSet(
                            actDef.epilogueJavaActionSet, sec);
                }
            }

            // 6)Gather the Obligations of this Activity instance from
            // its ActivityDefinition
            ArrowInstanceStruct[] oblgs = null;

            oblgs = procInst.getObligations(actInst.getActivityInstanceId());

            // 7)Send Obligations in Outgoing Arrow
            for (i = 0; i < oblgs.length; i++) {
                TWFEvent evt = new TWFEvent();
                evt.eventType = "__Activate";
                evt.eventCode = 0;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = new java.util.Date().getTime(); // Better to
                // check
                // clock
                evt.responsible = "__process";
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_ACTIVITY;
                evt.producerId = event.consumerId;
                evt.consumerType = WFElement.METATYPE_ARROW;
                evt.consumerId = oblgs[i].arrowInstanceId;
                evt.processInstanceId = event.processInstanceId;
                evt.procInst = event.procInst;
                evt.inTxn = actInst.isInTxn(); // Inherit from Activity ins.
                // 8)Create an Arrow of a similar type
                ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow
                        .value(), "Arrow", false, true, true);
                // 9)Handle it!!
                arrwType.handleEvent(evt, dbConnection, enactmentResult);
                enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW,
                        new Long(evt.consumerId));
            }
            //10)Mark the event as Handled
            event.isHandled = 1;
            //11) Mark Activity instance as closed
            procInst.setActivityState(event.consumerId, 5);
            return enactmentResult;

        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "handleEvent: " + sof);
            throw sof;
        }
    }

    public int getMetaType() {
        return WFElement.METATYPE_ACTIVITY.value();
    }

    public int getType() {
        return getActivityType().value();
    }

    public ActivityTypeEnum getActivityType() {
        return ActivityTypeEnum.AndSplitNode;
    }
}
