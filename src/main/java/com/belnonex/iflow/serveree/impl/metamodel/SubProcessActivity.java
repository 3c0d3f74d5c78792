package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SubProcessActivity represents a sub-process activity.
 **/
public class SubProcessActivity extends ActivityType {

    private DebugLog dLog = new DebugLog("SubProcessActivity");
    /**
     * Only read in handleEvent (sub-process lookup and on "__Complete"); nothing in this class
     * assigns it, so it has to be set before either path runs.
     */
    private LookupService ls;

    /**
     * Constructor of SubProcessActivity class.
     *
     * @param name           the name of the element which is about to come into existence.
     * @param type           the type of the activity to be created
     * @param description    description of the activity
     * @param hasWorkItem    whether the activity has a work item
     * @param hasBodyScript  whether the activity has a body script
     * @param hasEpilogScript whether the activity has an epilog script
     */
    public SubProcessActivity (String name,
                          int type,
                          String description,
                          boolean hasWorkItem,
                          boolean hasBodyScript,
                          boolean hasEpilogScript) {
        // Call the constructor of its super type.
        super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript);
        return;
    }

    // Event handling
    //***************

    /**
     * This method is called to handle the received event in the current activity.
     *
     * @param event     the received event
     * @param dbs       reference to the data objects
     * @return EventSet for posting enactment events to the container
     * @exception ServerOperationFailed if erors occur handling this
     *                                  event in the current activity.
     */
    public EventSet handleEvent(TWFEvent event,
                                DbServiceSR dbs)
            throws ServerOperationFailed {

        if (dLog.TRACE_INF) dLog.prn("handleEvent(event, dbs)");

        // Check whether the received event is a legal event. If the event is legal,
        // this method handles these uses cases:
        // - Run the body script and create and start the sub-process instance.
        // - Map the sub-process data back and complete the activity.
        // - Deactivate the activity.
        // Illegal events result in an exception to be thrown.

        EventSet enactmentResult = new EventSet();
        ProcessInstanceER procInst = null;
        ActivityInstanceStruct actInst = null;
        ActivityDefinitionStruct actDef = null;
        ArrowInstanceStruct[] expts = null;
        int i = -1;

        try {

            // Get the current process instance.
            procInst = event.procInst;

            // Get the current activity instance.
            actInst = procInst.getActivityInstance(event.consumerId);

            // Look for an expectation matching the event type.
            expts = procInst.getExpectations(actInst.getActivityInstanceId());

            // Empty loop body: i stops at the first expectation whose label equals the event type,
            // or at expts.length when none matches. Later checks use "i < expts.length" to mean
            // "this event is expected".
            for (i=0; i<expts.length && !event.eventType.equals(expts[i].label); i++);

            switch (actInst.getState()) {

                // Activating the activity: create and start the sub-process instance
                case 0:
                // States 0 and 5 share the activation path. State 5 is also where
                // "__EditDeActivate" and completion leave the activity, so a reactivation comes
                // through here too.
                case 5: {

                    // Check for illegal events is done in the code below
                    if (i>=expts.length && !event.eventType.equals("__EditActivate") && !event.eventType.equals("__EditDeActivate"))
                        throw new ServerOperationFailed(10456,
                                "Illegal event: "+event.eventType);

                    // Retrieve the activity definition.
                    actDef = dbs.getActivityDefinition(actInst.getActivityDefinitionId());

                    // Create a ServerEnactmentContextImpl object to get access to the Variable Set.
                    ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());

                    // Execute the body script, unless the activity is in state 5.
                    if (ActivityFlags.hasBodyScript( actInst.getFlags()) && 5 != actInst.getState()) {
                        // The body script is skipped in state 5, but the body Java action set
                        // below is not, so a reactivated activity runs its Java actions again
                        // without its script.
                        sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
                    }

                    if (ActivityFlags.hasBodyJAction(actInst.getFlags()) ) {
                        JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec);
                    }


                    // Find the sub-process definition: the published version, else the latest draft of the parent's owner.
                    ProcessDefinitionVersionStruct pdvs = null;
                    // Stays -1 until a definition is found. Any negative value after both lookups
                    // means there is no usable sub-process, and the throw further down fires.
                    long subProcId = -1;

                    String subProcName = actDef.subProcessDefinitionName;
                    // The lookup by name is tried first. The id stored in the activity definition
                    // is used only when the name gives nothing.
                    if (subProcName != null && subProcName.trim().length()>0)
                    {
                        pdvs =  dbs.getProcessDefinitionVersionStruct(subProcName);
                        // A published version always wins. Draft templates are looked at only when
                        // there is no published id of zero or more.
                        if (pdvs !=null && pdvs.publishedProcessDefinitionId >= 0 )
                            subProcId = pdvs.publishedProcessDefinitionId;
                        else
                        {
                            // only draft workflows, look for workflow template
                            ProcDefVersionHistoryStruct[] pdvHist = dbs.getProcDefVersionHistory(subProcName);
                            int totalTemplateCount = 0;
                            long latestDraftTemplate = -1L;
                            if( pdvHist != null ) {
                                ProcessDefinitionStruct pdsParent = dbs.getProcessDefinition(procInst.getProcDefId());
                                String parentOwner = new String(pdsParent.owner);

                                totalTemplateCount = pdvHist.length;
                                for(int tIndex = 0; tIndex < totalTemplateCount; tIndex++) {
                                    // Only drafts whose creator matches the parent's owner count,
                                    // ignoring case. Later matches overwrite earlier ones, so the
                                    // last matching entry in history order is used, e.g. drafts 12
                                    // and 17 in that order give 17.
                                    if( pdvHist[tIndex].state == ProcessDefinitionStatesEnum.Draft.value() &&
                                            parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator)) {
                                        latestDraftTemplate = pdvHist[tIndex].procDefId;
                                    }
                                }
                                pdvHist = null;
                                pdsParent = null;
                                if(latestDraftTemplate >= 0)
                                    subProcId = latestDraftTemplate;
                            }
                        }
                    }


                    // Reached when the name was empty or gave no id. The stored definition id is
                    // mapped back to a label so it can follow the same published-then-draft rule
                    // as the name.
                    // An id of no plan (0 when only the name is set) gives no label.
                    if (actDef.subProcessDefinitionId >= 0 && subProcId < 0 )
                    {
                        ProcessDefinitionStruct pds = dbs.getProcessDefinition(actDef.subProcessDefinitionId);
                        subProcName = pds == null ? null : pds.label;
                        // If the label is null, pdvs may still hold the result of the name lookup
                        // above.
                        if (subProcName !=null)
                            pdvs = dbs.getProcessDefinitionVersionStruct(subProcName);

                        if(pdvs != null && pdvs.publishedProcessDefinitionId >= 0 )
                            subProcId = pdvs.publishedProcessDefinitionId;
                        else
                        {
                            // only draft workflows, look for workflow template
                            ProcDefVersionHistoryStruct[] pdvHist = null;
                            if(subProcName != null)
                                pdvHist = dbs.getProcDefVersionHistory(subProcName);

                            int totalTemplateCount = 0;
                            long latestDraftTemplate = -1L;
                            if( pdvHist != null ) {
                                ProcessDefinitionStruct pdsParent = dbs.getProcessDefinition(procInst.getProcDefId());
                                String parentOwner = new String(pdsParent.owner);

                                totalTemplateCount = pdvHist.length;
                                for(int tIndex = 0; tIndex < totalTemplateCount; tIndex++) {
                                    if( pdvHist[tIndex].state == ProcessDefinitionStatesEnum.Draft.value() &&
                                            parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator)) {
                                        latestDraftTemplate = pdvHist[tIndex].procDefId;
                                    }
                                }
                                pdvHist = null;
                                pdsParent = null;
                                if(latestDraftTemplate >= 0)
                                    subProcId = latestDraftTemplate;
                            }
                        }
                    }


                    // If there is no sub-process definition, raise an exception and bail out.
                    if (subProcId < 0) {
                        throw new ServerOperationFailed(18312,
                                "activity Id: " + event.consumerId);
                    }

                    // CreateProcess.

                    SubProcessPD privateData = null;
                    DataMapping dataMap = null;
                    ProcessInstanceER subProcInst = null;

                    // Use the sub-process definition ID to create a new instance.
                    // Check whether there is a data mapping defined in the sub-process activity. If
                    // there is, pass the mapped data to createProcessWithData.
                    if (actDef.privateData.length > 0) {
                        // The private data is read as UTF-8 XML. An empty array means there is no
                        // mapping and no mapped data.
                        privateData = (SubProcessPD) SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
                        dataMap = privateData.getDataMapping();
                    }

                    ProcessDefinitionER subProcDef = ls.getProcessDefinition(subProcId);

                    NameValueStruct[] avlList = null;

                    // resolve the data mapping
                    if (dataMap != null)
                    {
                        Vector dataMapElemList = dataMap.getDataMappingElements();

                        String sourceNames[] = new String[dataMapElemList.size()];
                        for(int j=0; j < dataMapElemList.size(); j++)
                        {
                            sourceNames[j] = ((DataMappingElement)dataMapElemList.elementAt(j)).sourceDataSetElementName;
                        }

                        // Parent-to-child direction: source names are read from the parent and
                        // checked against the child definition's data set. The final true marks
                        // this direction; the completion path passes false.
                        avlList = procInst.resolveDataMapping( dataMap, procInst.getProcessDefinition().getProcessDataSetDefinition(), procInst.getProcessDataSetElements(sourceNames), subProcDef.getProcessDataSetDefinition(), true);
                    }

                    // Create a process instance within the parent context
                    ProcessInstanceAVLElement []procInstAvl = new ProcessInstanceAVLElement[1];
                    ProcessInstanceAVLElement procInstAvlElement = new ProcessInstanceAVLElement();
                    // The only field preset on the new instance is ParentId, the parent instance's
                    // element id as a string, so the child can be traced back to its parent.
                    procInstAvlElement.fieldId = ProcessInstanceFieldsEnum.ParentId;
                    ValueElement ve = new ValueElement();
                    ve.value = Long.toString(procInst.getTWFElementId());
                    ve.type = 4;
                    procInstAvlElement.ve = ve;
                    procInstAvl[0] = procInstAvlElement;
                    // The child's own enactments and notifications, collected while it is created,
                    // are merged into this result further down.
                    subProcInst = subProcDef.createProcessWithData(procInstAvl, null, avlList);

                    // Save the sub-process instance ID in the activity instance.
                    actInst.setSubProcessInstanceId(((TWFElement)subProcInst).getTWFElementId());

                    // Set the new process as started
                    TWFEvent startEvt = new TWFEvent();
                    // Each history row gets a new id from the lookup service before updateDBObj
                    // copies it into the stored struct.
                    startEvt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);
                    startEvt.eventType = "__Start";
                    startEvt.eventCode = HistoryEventCodeEnum.Start.value();
                    startEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
                    startEvt.timeStamp = new java.util.Date().getTime();
                    startEvt.responsible =  procInst.getInitiator();
                    startEvt.isHandled = 0;
                    startEvt.producerType = WFElement.METATYPE_PROCESS;
                    startEvt.producerId = actInst.getSubProcessInstanceId();
                    startEvt.consumerType = WFElement.METATYPE_PROCESS;
                    startEvt.consumerId = actInst.getSubProcessInstanceId();
                    startEvt.processInstanceId = actInst.getSubProcessInstanceId();
                    // The start event is both written to history and posted for enactment, so the
                    // child starts through normal event handling, not directly here.
                    startEvt.updateDBObj();
                    dbs.createHistory(startEvt.getDBObj());

                    // Add the created event to be enacted.
                    enactmentResult.addEnactmentEvent(startEvt);

                    // Add a "Create sub process" event to the history in the parent context
                    long procInstId = procInst.getTWFElementId();
                    TWFEvent evt = new TWFEvent();
                    evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);
                    evt.eventType = "Create-Sub-Process:" + actInst.getSubProcessInstanceId();
                    evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
                    evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                    evt.timeStamp = System.currentTimeMillis();
                    evt.responsible = event.responsible;
                    // Unlike the start event (0), this history row is written with isHandled 4, so
                    // it is stored as a record and not posted for enactment.
                    evt.isHandled = 4;
                    evt.producerType = WFElement.METATYPE_PROCESS;
                    evt.producerId = procInstId;
                    evt.consumerType = WFElement.METATYPE_ACTIVITY;
                    evt.consumerId = actInst.getActivityInstanceId();
                    evt.processInstanceId = procInstId;
                    evt.updateDBObj();
                    dbs.createHistory(evt.getDBObj());

                    // Go through all enactments requested in the execution of the subProcess and add them to the result list
                    Enumeration enactments = subProcInst.getEnactmentsToPost().elements();
                    while (enactments.hasMoreElements())
                         enactmentResult.addEnactmentEvent( (TWFEvent)enactments.nextElement() );

                    // Go through all notifications requested in the execution of the subProcess and add them to the result list
                    Enumeration notifications = subProcInst.getNotificationsToPost().elements();
                    while (notifications.hasMoreElements())
                        enactmentResult.addNotificationEvent( (NotificationInfo)notifications.nextElement() );

                    // Update the process instance for the enactment.
                    procInst.updateForEnactment();

                    //Update the subprocess id and set the activity to state 4
                    dbs.updatePFSubProcId(DbObjectTypeEnum.ActivityInstance, event.consumerId, ((TWFElement)subProcInst).getTWFElementId());
                    // The state 4 change goes to both the database and the cached parent instance.
                    // Changing only one would leave them out of step for later events.
                    dbs.updatePFState(DbObjectTypeEnum.ActivityInstance, event.consumerId, 4);
                    // set values in active copy of the parent
                    procInst.setActivitySubProcId(event.consumerId, ((TWFElement)subProcInst).getTWFElementId());
                    procInst.setActivityState(event.consumerId, 4);

                    // Create a new notification out of the activity state
                    NotificationInfo ni = null;
                    ni = new NotificationInfo();
                    AINotificationData aind = new AINotificationData();
                    aind.eventType = NotificationTypeEnum.StateChange.value();
                    aind.eventClass = NotificationClassEnum.ActivityInstance.value();
                    aind.activityInstanceId = actInst.getActivityInstanceId();
                    aind.processInstanceId = actInst.getProcessInstanceId();
                    aind.activityInstanceState = 4L;
                    ni.data = aind;
                    enactmentResult.addNotificationEvent( ni );

                    break;
                }
                // Active activity: completing, aborting or deactivating
                case 4:
                    // In state 4 an event that matches an expectation is only marked as handled
                    // (2) and returns right away, with no state change or notification.
                    if (i < expts.length) {
                        event.isHandled = 2;
                        dbs.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
                        return enactmentResult;
                    }
                    else {
                        // Only "__Complete" (also as "__Complete:option", which a client's
                        // piSubProcessCompleted sends), "__SubProcessAbort" and "__EditDeActivate"
                        // are accepted here. Anything else is rewrapped by the catch below as
                        // error 10456.
                        if (!event.eventType.startsWith("__Complete") && !event.eventType.equals("__SubProcessAbort") && !event.eventType.equals("__EditDeActivate"))
                            throw new ServerOperationFailed(10456,
                                "Illegal event: "+event.eventType);
                        if (event.eventType.equals("__EditDeActivate")) {
                            // Deactivation sets state 5 without running the epilogue or firing
                            // outgoing arrows, unlike completion.
                            procInst.setActivityState(event.consumerId, 5);
                            dbs.updatePFState(DbObjectTypeEnum.ActivityInstance, event.consumerId, 5);
                            event.isHandled = 1;
                            dbs.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);

                            // Create a new notification out of the activity state
                            NotificationInfo ni = null;
                            ni = new NotificationInfo();
                            AINotificationData aind = new AINotificationData();
                            aind.eventType = NotificationTypeEnum.StateChange.value();
                            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
                            aind.activityInstanceId = actInst.getActivityInstanceId();
                            aind.processInstanceId = actInst.getProcessInstanceId();
                            aind.activityInstanceState = 5L;
                            ni.data = aind;
                            enactmentResult.addNotificationEvent( ni );
                            break;
                        }
                    }

                    // In this branch actDef has not been loaded yet, since only the activation
                    // case reads it.
                    if (actDef == null)
                        actDef = dbs.getActivityDefinition(actInst.getActivityDefinitionId());
                    // Only "__Complete" maps data back. "__SubProcessAbort" goes straight to
                    // completion with the parent data unchanged.
                    if (event.eventType.startsWith("__Complete")) {
                        ProcessInstanceER subProcInst = ls.getProcessInstance(actInst.getSubProcessInstanceId());

                        SubProcessPD privateData = null;
                        DataMapping dataMap = null;

                        // Check whether there is a data mapping defined in the sub-process activity. If
                        // there is, map the sub-process data back into the parent instance.
                        if (actDef.privateData == null || actDef.privateData.length == 0) {
                            // There is no SubProcessPD defined in the activity, so do nothing here.
                        }
                        else {
                            privateData = (SubProcessPD) SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
                            dataMap = privateData.getDataMapping();

                            NameValueStruct[] avlList = null;
                            // resolve the data mapping
                            if (dataMap != null)
                            {
                                Vector dataMapElemList = dataMap.getDataMappingElements();

                                String targetNames[] = new String[dataMapElemList.size()];
                                for(int j=0; j < dataMapElemList.size(); j++)
                                {
                                    targetNames[j] = ((DataMappingElement)dataMapElemList.elementAt(j)).targetDataSetElementName;
                                }

                                // Child-to-parent direction: the child's values are read under the
                                // target element names and checked against the parent's data set.
                                // The false marks the reverse direction.
                                avlList = procInst.resolveDataMapping( dataMap, subProcInst.getProcessDefinition().getProcessDataSetDefinition(), subProcInst.getProcessDataSetElements(targetNames),  procInst.getProcessDefinition().getProcessDataSetDefinition(), false);

                            }
                            if (avlList != null) {
                                // Update any changes on the process instance avl
                                NameValueSet nvs = NameValueSet.convertFromByteArray(procInst.getDataSetValue());
                                // Only the mapped names are changed in the parent's data set. All
                                // other entries keep their current values.
                                for (int j=0; j<avlList.length; j++)
                                    nvs.modify(avlList[j].name,avlList[j].ve.value);
                                procInst.setDataSetValue(NameValueSet.convertToByteArray(nvs));
                            }
                        }
                    }

                    enactmentResult = completeSubProcessActivity(procInst, actInst, actDef, event, enactmentResult, dbs);
                    // Everything is okay! We return!
                    break;

                // Default activity states are not implemented! If we reach here
                // something is wrong! Generate a ServerOperationFailed event to
                // be able to react and tell responsibles.
                default:
                    // Any state other than 0, 4 or 5 is rejected. The catch below rewraps this as
                    // 10456 with this exception as its cause.
                    throw new ServerOperationFailed(10080);
            }
        }
        catch (Exception e) {
            // Handle all runtime and ServerOperationFailed and generate a ServerOperationFailed error event.
            ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "handleEvent: " + sof);
            throw sof;
        }
        finally {
            // Only the local variable is cleared. The event still holds its reference to the
            // instance.
            procInst=null;
        }

        return enactmentResult;
    }

    // Meta-type and type related methods
    //***********************************

    /**
     * This method determines the very general top-level meta type classification of workflow elements.
     *
     * @return Integer constant representation of the meta-type.
     */
    public int getMetaType() {

        return WFElement.METATYPE_ACTIVITY.value();
    }

    /**
     * This method determines the activity type of this element.
     *
     * @return Integer constant representation of the activity type.
     */
    public int getType() {

        return this.getActivityType().value();
    }

    public ActivityTypeEnum getActivityType()
    {
        // Fixed for this class. getType returns its int value.
        return ActivityTypeEnum.SubProcessNode;
    }

    // Helper methods
    //***************

    /**
     * This method completes a sub process activity.
     *
     * @param procInst     the instance of the process containing the activity
     * @param actInst      the activity instance
     * @param actDef       the definition of the sub-process activity
     * @param event        TWFEvent demanding for the activity completion.
     * @param enactmentResult EvenSet for posting enactment events to the container
     * @param dbs          reference to the data objects
     * @exception ServerOperationFailed if erors occur handling this
     *                                  event in the current activity.
     * @return EventSet for posting enactment events to the container
     */
    public EventSet completeSubProcessActivity(ProcessInstanceER procInst,
                                    ActivityInstanceStruct actInst,
                                    ActivityDefinitionStruct actDef,
                                    TWFEvent event,
                                    EventSet enactmentResult,
                                    DbServiceSR dbs)
            throws ServerOperationFailed {

        // Activate the outgoing arrows.
        // Set the activity state to completed.
        // Set the isHandled status to handled.

        if (dLog.TRACE_INF) dLog.prn("completeSubProcessActivity()");

        try {

            // Create a ServerEnactmentContextImpl object to get access to the Variable Set.
            ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());

            // Check if there is an epilog script defined and if there is execute it.
            if (ActivityFlags.hasEpilogScript(actInst.getFlags())) {
                // The epilogue script is run only when the activity flags say so. The epilogue
                // Java action set below is run whenever it is non-empty, whatever the flags say.
                sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
            }

            if (actDef.epilogueJavaActionSet !=null && actDef.epilogueJavaActionSet.length() > 0 )
                JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec);


            ArrowInstanceStruct[] oblgs = null;
            // Find all obligations of the current activity and generate an activate event for each of them.
            oblgs = procInst.getObligations(actInst.getActivityInstanceId());

            // Generate an Activate event for each obligation.
            for (int i = 0; i < oblgs.length; i++) {
                TWFEvent evt = new TWFEvent();
                evt.eventType = "__Activate";
                evt.eventCode = 0;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = new java.util.Date().getTime();
                evt.responsible =  "__process";
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_ACTIVITY;
                evt.producerId = event.consumerId;
                evt.consumerType = WFElement.METATYPE_ARROW;
                evt.consumerId = oblgs[i].arrowInstanceId;
                evt.processInstanceId = event.processInstanceId;
                evt.procInst = event.procInst;
                // The arrow event inherits the activity's transaction mode, so arrow work takes
                // place in the same transaction context.
                evt.inTxn = actInst.isInTxn();

                ArrowType arrwType = new Arrow("Arrow",
                    ArrowTypeEnum.Arrow.value(),
                    "Arrow",
                    false, // no work-item
                    true,
                    true);

                arrwType.handleEvent(evt, dbs, enactmentResult);

                // Notify editor of the change in the arrow's state
                enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId));
            }

            // Update the state of the activity cache
            procInst.updateForEnactment();

            // Update the activity state and the isHandled status in the databse.
            dbs.updatePFState(DbObjectTypeEnum.ActivityInstance, event.consumerId, 5);
            event.isHandled = 1;
            dbs.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
            // Update the process instance cache
            procInst.setActivityState(event.consumerId, 5);

            // Create a new notification out of the activity state
            NotificationInfo ni = null;
            ni = new NotificationInfo();
            AINotificationData aind = new AINotificationData();
            aind.eventType = NotificationTypeEnum.StateChange.value();
            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId = actInst.getActivityInstanceId();
            aind.processInstanceId = actInst.getProcessInstanceId();
            aind.activityInstanceState = 5L;
            ni.data = aind;
            enactmentResult.addNotificationEvent( ni );
        }
        catch (Exception e) {
            // Handle all runtime and ServerOperationFailed and generate a ServerOperationFailed error event.
            ServerOperationFailed sof = new ServerOperationFailed(10511, e);
            dLog.prn(0, "completeSubProcessActivity: " + sof);
            throw sof;
        }

        // Everything is okay! We return!
        return enactmentResult;
    }
} // SubProcessActivity
