package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.instancepd.AndJoinIPD;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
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
 * Class representing an AndJoin activity in a workflow process template, at
 * runtime. Inherits from {@link ActivityType}. This activity waits for
 * "activation" signals from all the Arrows ending on the activity, before it
 * allows the process template instance to proceed, i.e. it waits for a AND of
 * all activations it expects.
 * <p>
 * When a AndJoin node is activated, a AndJoinIPD object recording the
 * producers it has already handled is attached to the activity's Instance as
 * Private-Data. Every time an expected event is received, the signaling
 * producer is recorded as handled in the Private Data of the activity. When all
 * expected Activations are received, the activity instance sends obligation
 * events of type "__Activate" to all outgoing Arrows
 */
public class AndJoin extends ActivityType {

    private DebugLog dLog = new DebugLog("AndJoin");

    /**
     * Uses Super class constructor to instantiate
     */
    public AndJoin(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
        super(name, type, description, hasWorkItem, hasBodyScript,
                hasEpilogScript);
    }

    /**
     * Event handling method, to handle the events sent to this Activity
     * instance. In this method, we watch events whose type matches the label of
     * one of the entering Arrow instances. The producers already handled are
     * kept in the activity's Private Data. Each time an expected event is
     * received, its producer is recorded as handled. If all incoming Arrows are
     * handled, obligations of type __Activate are sent by the instance to all
     * its outgoing Arrows and Activity State is changed to Closed.
     * 
     * @param event Event given to Activity for handling.
     * @param dbConnection Connection to the iFlow RDBMS
     * @return the set of results of the enactment; <code>null</code> when the
     *         activity is reset by an "__EditReset" event
     * @throws ServerOperationFailed if event can not be handled because of
     *             internal error in the server implementation or the Persistant
     *             store, it thows this exception
     */
    public EventSet handleEvent(TWFEvent event, com.belnonex.iflow.dbadapteree.intf.DbServiceSR dbConnection)
            throws ServerOperationFailed {

        if (DebugLog.TRACE_INF)
            dLog.prn("handleEvent(event, dbConnection");

        EventSet enactmentResult = new EventSet();
        int i;

        ActivityInstanceStruct actInst = null;
        ArrowInstanceStruct[] expts = null;
        byte[] byteArray;
        long[] allArrowIds;

        try {
            ProcessInstanceER procInst = event.procInst;
            actInst = procInst.getActivityInstance(event.consumerId);

            if (actInst == null) {
                throw new ServerOperationFailed(10215);
            }

            expts = procInst.getExpectations(actInst.getActivityInstanceId());

            // 1)Check if an incoming Arrow is empowered to Activate this Join.
            // quick & dirty
            for (i = 0; i < expts.length
                    && !event.eventType.equals(expts[i].label); i++) {
            }

            AndJoinIPD privateData = null;
            byteArray = null;
            allArrowIds = null;

            int actInstOrigState = actInst.getState();
            int actInstNewState = actInst.getState();

            // 2)Get current activity state
            switch (actInst.getState()) {
            // States 0 and 5 both start a fresh round: a new AndJoinIPD is built holding only this
            // producer, so any earlier handled set is discarded rather than merged.
            case 0: // initial
            case 5: // closed
                // Check if Arrow can Activate this Activity
                // 3)Its not currently running, the Incoming Arrow must have
                // created an Activity instance for this activity
                // Create Private data and the Set of Expectation
                if (i >= expts.length
                        && !event.eventType.equals("__EditReset")) {
                    // NOT expected.. Signal error
                    ServerOperationFailed sof = new ServerOperationFailed(10456);
                    sof.setParam(0, "Illegal event: " + event.eventType);
                    sof.setParam(1,
                            "ActivityInstance : " + actInst.toString());
                    sof.setParam(2, "Event Closed: " + event.toString());
                    throw sof;
                } else {
                    if (event.eventType.equals("__EditReset") == true) {
                        return null;
                    }
                    privateData = new AndJoinIPD();
                    privateData.addHandled(event.producerId);
                }
                break;
            case 3: // running
                // 4)Check if the incoming Arrow is empowered to Acivate the
                // activity
                if (i >= expts.length
                        && !event.eventType.equals("__EditReset")) {
                    // NOT expected.. Signal error
                    ServerOperationFailed sof = new ServerOperationFailed(10456);
                    sof.setParam(0, "Illegal event: " + event.eventType);
                    sof.setParam(1,
                            "ActivityInstance : " + actInst.toString());
                    sof.setParam(2, "Event Running: " + event.toString());
                    throw sof;
                } else {
                    // The reset clears the private data to an empty array and closes the activity.
                    // It returns null, so the notification added to enactmentResult never reaches
                    // the caller and the outgoing arrows are not activated.
                    if (event.eventType.equals("__EditReset") == true) {
                        byteArray = new byte[0];
                        actInstNewState = 5;
                        procInst.setActivityState(event.consumerId,
                                actInstNewState);
                        procInst
                                .setActivityPrivateData(event.consumerId,
                                        byteArray);

                        NotificationInfo ni = new NotificationInfo();
                        AINotificationData aind = new AINotificationData();
                        aind.eventType = NotificationTypeEnum.StateChange
                                .value();
                        aind.eventClass = NotificationClassEnum.ActivityInstance
                                .value();
                        aind.activityInstanceId = actInst
                                .getActivityInstanceId();
                        aind.processInstanceId = actInst.getProcessInstanceId();
                        aind.activityInstanceState = actInstNewState;
                        ni.data = aind;
                        enactmentResult.addNotificationEvent(ni);

                        return null;
                    }
                    // 5)Get Private data of the instance
                    byteArray = actInst.getPrivateData();

                    // 6)Convert to in Memory Object
                    privateData = (AndJoinIPD) AndJoinIPD
                            .convertFromXML(new String(byteArray, "UTF-8"));

                    // 7)if ok .. then record the producer as handled in the
                    // private data object
                    privateData.addHandled(event.producerId);
                }
                break;
            }

            // 9)Convert into Byte Array(using XML)
            // 10)set in the DB
            // Check if all the expectations are handled
            allArrowIds = new long[expts.length];

            // Initialize ArrowId array
            for (i = 0; i < expts.length; i++) {
                allArrowIds[i] = expts[i].arrowInstanceId;
            }

            // privateData is only set in the states 0, 3 and 5 branches. Any other state leaves it
            // null, and the resulting exception is wrapped as a ServerOperationFailed by the catch
            // below.
            if (privateData.isAllHandled(allArrowIds) == true) {
                // 11)Yup!! all Expectations are SATISFIED, activate the
                // activity in a basic(script) form
                // Step 11.1)Execute the Epilog Script.
                byteArray = new byte[0];

                // The activity definition is read and the enactment context built only when an
                // epilog script or Java action is flagged, which avoids a database read for plain
                // joins.
                if (ActivityFlags.hasEpilogScript(actInst.getFlags())
                        || ActivityFlags.hasEpilogJAction(actInst.getFlags())) {
                    ActivityDefinitionStruct actDef = null;
                    actDef = dbConnection.getActivityDefinition(actInst
                            .getActivityDefinitionId());

                    // Script evaluation is needed, so make the enactment
                    // context
                    ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(
                            procInst, actInst.getActivityInstanceId());

                    if (ActivityFlags.hasEpilogScript(actInst.getFlags())) {
                        // Evaluate Epilog-Script
                        sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
                    }

                    if (ActivityFlags.hasEpilogJAction(actInst.getFlags())) {
                        JavaActionEngine.executeJavaActionSet(
                                actDef.epilogueJavaActionSet, sec);
                    }
                }

                // 12)Send Obligations listed in ActivityDefintion in all the
                // outgoing Arrows
                // Get all the obligations
                ArrowInstanceStruct[] oblgs = null;
                // Each obligation becomes an "__Activate" event handled at once by a new Arrow,
                // with this activity as producer. The arrow results go into the same
                // enactmentResult, and each arrow id is recorded as modified.
                oblgs = procInst.getObligations(actInst.getActivityInstanceId());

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
                    // The arrow event takes its transaction flag from the activity instance, so
                    // the downstream handling runs in the same transactional mode.
                    evt.inTxn = actInst.isInTxn(); // Inherit from Activity
                    // ins.
                    // 12.4)Create an Arrow of a similar type
                    ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow
                            .value(), "Arrow", false, true, true);

                    // 12.5)Handle it!!
                    arrwType.handleEvent(evt, dbConnection,enactmentResult);
                    enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW,
                            new Long(evt.consumerId));
                }
                // 13)Mark the activity Instance as Closed i.e dead
                actInstNewState = 5;

                procInst.setActivityState(event.consumerId, actInstNewState);
                procInst.setActivityPrivateData(event.consumerId, byteArray);

                // 14)Mark the event as Handled
                event.isHandled = 1;
            } else {
                // Unlike the closing branch, this branch also writes the private data straight to
                // the database through updateBAFPrivateData as well as through procInst, so the
                // partial handled set is persisted between events.
                byteArray = AndJoinIPD.convertToXML(privateData).getBytes("UTF-8");
                // Set the private data in the DB
                actInstNewState = 3;
                procInst.setActivityState(event.consumerId, actInstNewState);
                procInst.setActivityPrivateData(event.consumerId, byteArray);
                dbConnection
                        .updateBAFPrivateData(
                                DbObjectTypeEnum.ActivityInstance,
                                event.consumerId, byteArray);
                // Mark the event as handled
                event.isHandled = 1;
            }

            // A state-change notification is sent only when the state really changed, for example
            // 0 to 3 on the first activation or 3 to 5 on the last. A repeated activation while
            // running (3 to 3) sends none.
            if (actInstNewState != actInstOrigState) {
                NotificationInfo ni = new NotificationInfo();
                AINotificationData aind = new AINotificationData();
                aind.eventType = NotificationTypeEnum.StateChange.value();
                aind.eventClass = NotificationClassEnum.ActivityInstance
                        .value();
                aind.activityInstanceId = actInst.getActivityInstanceId();
                aind.processInstanceId = actInst.getProcessInstanceId();
                aind.activityInstanceState = actInstNewState;
                ni.data = aind;
                enactmentResult.addNotificationEvent(ni);
            }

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
        return ActivityTypeEnum.AndJoinNode;
    }
}
