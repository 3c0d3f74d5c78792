/*
 * Runs a voting activity: voters' work items are accepted, declined or voted on through event
 * handlers, and each decline or vote re-counts the stored work-item states and may close the
 * activity. handleAccept, handleDecline and commitChoice read a work item id from the event type
 * text after a colon and write that work item's new state to the database. Decline and vote then
 * call evaluateVotingRules, which parses the voting spec XML from the activity definition's
 * private data, counts votes with tallyVotes and, when the spec's mode allows, picks a winner with
 * findWinningChoice or getDefaultChoice. Every completion path, including timer events and choice
 * events without a work item, ends in completeVoting, which activates the winning outgoing arrow,
 * runs the epilog, removes work items and timers, records history and queues notifications.
 */
package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingRuleDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingSpecDPD;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.VoteTallyStruct;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.StringWrapper;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.ActivityTimerType;
import com.belnonex.iflow.serveree.impl.timerfactoryimpl.TimerEngine;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Voting activity. A voting activity tallies up the votes
 * cast on its work items and continues along the outgoing
 * arrow chosen by the configured voting rules. If no rule
 * is satisfied, the configured default choice (or the arrow
 * of the first voting rule) is followed.
 */

public class VotingActivity extends Activity {
    /**
     * Debug logger; every catch block in the class writes the wrapped failure through it at level
     * 0 before rethrowing.
     */
    private DebugLog dLog = new DebugLog("VotingActivity");

    /**
     * Passes all flags unchanged to Activity. The class keeps no voting state of its own, so the
     * voting spec and the tally are rebuilt from the database on each evaluation.
     */
    public VotingActivity(String name,
                          int type,
                          String description,
                          boolean hasWorkItem,
                          boolean hasBodyScript,
                          boolean hasEpilogScript) {
        super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript);
    }

    /**
     * Reports the activity metatype, the same value completeVoting stamps as producerType on the
     * arrow activation it creates.
     */
    public int getMetaType() {
        return WFElement.METATYPE_ACTIVITY.value();
    }

    /**
     * Derives the numeric type from getActivityType so the int and the enum value cannot disagree.
     */
    public int getType() {
        return getActivityType().value();
    }

    public ActivityTypeEnum getActivityType(){
        return ActivityTypeEnum.VotingActivityNode;
    }

    /**
     * Accepting only moves the work item to state 8 and notifies; it never calls
     * evaluateVotingRules, so an accept cannot finish the vote. tallyVotes counts a state-8 work
     * item as not yet voted.
     */
    protected EventSet handleAccept(ProcessInstanceER procInst, ActivityInstanceStruct actInst, TWFEvent event, EventSet enactmentResult,
                                    DbServiceSR dbConnection) throws ServerOperationFailed {

        try{
            // The id is the text after the first colon, so an event type ending in ":42" gives 42.
            // Without a colon, indexOf returns -1 and the whole string is parsed; non-numeric text
            // throws NumberFormatException, which the catch below wraps.
            long workItemId = new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
                                                                 event.eventType.length())).longValue();

            WorkItemStruct wis = null;
            wis = dbConnection.getWorkItemWIId(workItemId);

            // A work item that is already accepted cannot be accepted again
            if (wis.state == 8)
                throw new ServerOperationFailed(10541,
                    "Id = "+workItemId);

            WINotificationData nd = null;

            // Work items in state 4 or 16 (voted) cannot be accepted
            if((wis.state == 4) || (wis.state == 16)){
                throw new ServerOperationFailed(10558,
                                                "Id: "+workItemId);
            }

            // The new state is stored before the notification is built; the notification below
            // only reports it, with workItemState 8 matching the value written here.
            dbConnection.setWorkItemState(workItemId, 8);

            NotificationInfo ni = null;
            nd = new WINotificationData();
            ni = new NotificationInfo();

            // The notification copies labels, responsible user and template data from the stored
            // work item and title, label and priority from the process instance.
            nd.eventType = NotificationTypeEnum.StateChange.value();
            nd.eventClass = NotificationClassEnum.WorkItem.value();
            nd.activityInstanceId = wis.activityInstanceId; // Not available directly
            nd.processInstanceId = wis.processInstanceId;
            nd.workItemId = workItemId;
            nd.activityLabel = wis.label;
            nd.processInstanceLabel = procInst.getLabel();
            nd.processInstanceTitle = procInst.getTitle();
            nd.timeStamp = System.currentTimeMillis();
            nd.responsible = wis.responsible;
            nd.workItemState = 8L;
            nd.priority = procInst.getPriority();
            nd.templateIdentifier = wis.templateIdentifier;
            nd.processDefinitionLabel = wis.processDefinitionLabel;

            ni.data = nd;
            enactmentResult.addNotificationEvent(ni);

            ni = null;
            nd = null;

            // Flags the event as consumed for the caller once the state change and notification
            // are in place.
            event.isHandled = 1;

        } catch(Exception e){
            // Everything thrown in the try, including the ServerOperationFailed raised for states
            // 8, 4 and 16, is rewrapped here with code 10456 and the original as cause.
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn( 0, "handleAccept: " + sof );
            throw sof;
        }

        return enactmentResult;
    }

    /**
     * A decline puts the work item in state 6, which tallyVotes counts as declined and leaves out
     * of voterPoolSize, so a decline can let existing votes reach a threshold. Example: 4 work
     * items, majority rule, mode 101; 2 voted A, 1 pending, then 1 declines: pool is 2+1=3,
     * threshold (3+1)/2=2, and A with 2 votes wins.
     */
    protected EventSet handleDecline(ProcessInstanceER procInst, ActivityInstanceStruct actInst, TWFEvent event, EventSet enactmentResult,
                                     DbServiceSR dbConnection) throws ServerOperationFailed {
        try{

            // Same parsing as in handleAccept: the text after the first colon is the work item id.
            long workItemId = new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
                                                                 event.eventType.length())).longValue();
            WorkItemStruct wis = null;
            wis = dbConnection.getWorkItemWIId(workItemId);

            // A work item that is already declined cannot be declined again
            if (wis.state == 6)
                throw new ServerOperationFailed(10542,
                    "Id = "+workItemId);

            WINotificationData nd = null;

            // Work items in state 4 or 16 (voted) cannot be declined
            if((wis.state == 4) || (wis.state == 16)){
                throw new ServerOperationFailed(10558,
                                                "Id = "+workItemId);
            }

            // The state is stored before evaluateVotingRules runs, so the tally it reads already
            // counts this work item as declined.
            dbConnection.setWorkItemState(workItemId, 6);

            // The count taken before evaluation lets the check below tell whether completeVoting
            // queued its own notifications; only if it did not is a single state-change notice
            // added.
            int numCurrentNotificationEvents = enactmentResult.getNotificationEvents().size();

            // This could trigger the tallying up of votes and completion of activity if all users
            // have voted or some other configured outcome has been reached
            evaluateVotingRules(procInst, actInst, event, enactmentResult, dbConnection);

            // If no notification event has been generated up to this point, we generate a statechange
            // notification for the end user
            if (enactmentResult.getNotificationEvents().size() == numCurrentNotificationEvents) {
                NotificationInfo ni = null;
                nd = new WINotificationData();
                ni = new NotificationInfo();

                nd.eventType = NotificationTypeEnum.StateChange.value();
                nd.eventClass = NotificationClassEnum.WorkItem.value();
                nd.activityInstanceId = wis.activityInstanceId; // Not available directly
                nd.processInstanceId = wis.processInstanceId;
                nd.workItemId = workItemId;
                nd.activityLabel = wis.label;
                nd.processInstanceLabel = procInst.getLabel();
                nd.processInstanceTitle = procInst.getTitle();
                nd.timeStamp = System.currentTimeMillis();
                nd.responsible = wis.responsible;
                nd.workItemState = 6L;
                nd.priority = procInst.getPriority();
                nd.templateIdentifier = wis.templateIdentifier;
                nd.processDefinitionLabel = wis.processDefinitionLabel;

                ni.data = nd;
                enactmentResult.addNotificationEvent(ni);
            }

            event.isHandled = 1;

        } catch(Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"handleDecline: " + sof);
            throw sof;
        }

        return enactmentResult;
    }

    /**
     * The event type has the form "label:workItemId", split at the last colon so an arrow label
     * containing colons stays whole. "Approve:17" records work item 17's vote for Approve;
     * "Approve:-1" completes the vote along Approve at once; "(none):-1" completes it by tallying;
     * the bare string "(none)" goes to processTimerChoice.
     */
    public EventSet commitChoice(ProcessInstanceER procInst, ActivityInstanceStruct actInst, TWFEvent event, EventSet enactmentResult, DbServiceSR dbConnection)
        throws ServerOperationFailed {
        ArrowInstanceStruct[] expts = null;
        String choiceArrowLabel = null;
        long workItemId = -1;
        try{
            // Only the exact string "(none)", with no work item part, takes the timer-choice path.
            if (event.eventType.equals("(none)"))
                return processTimerChoice(event, procInst, actInst, enactmentResult, dbConnection);

            if (event.eventType.lastIndexOf(":") != -1) {
                choiceArrowLabel = event.eventType.substring(0, event.eventType.lastIndexOf(":"));

                // Everything after the last colon must parse as a long; "-1" selects the
                // direct-completion branch below.
                workItemId = Long.parseLong(
                                event.eventType.substring(
                                    event.eventType.lastIndexOf(":")+1,
                                    event.eventType.length()));

                // No work item: the voting is completed directly
                if (workItemId == -1) {
                    ProcessDefinitionER procDef = procInst.getProcessDefinition();
                    String winningChoice = null;

                    // Follow the given arrow unless the choice is "(none)"
                    if (!choiceArrowLabel.equals("(none)"))
                        winningChoice = choiceArrowLabel;
                    else {
                        ActivityDefinitionStruct actDef = procDef.getActivityDefinition(actInst.getActivityDefinitionId());
                        VotingSpecDPD votingSpec = (VotingSpecDPD)VotingSpecDPD.convertFromXML(
                                                        new String(actDef.privateData,"UTF-8"));
                        VoteTallyStruct voteTallyStruct = tallyVotes(dbConnection, actInst.getActivityInstanceId());
                        // tallyVotes sets voterPoolSize to numVoted plus numNotVoted; subtracting
                        // numNotVoted leaves only cast votes. Example: 5 work items, 3 voted, 1
                        // declined, 1 pending: pool 4 becomes 3, so a 60% rule needs ceil(0.6*3)=2
                        // votes and the pending voter no longer counts.
                        voteTallyStruct.voterPoolSize = voteTallyStruct.voterPoolSize-voteTallyStruct.numNotVoted;

                        // Picking the voting winner according to rules config
                        winningChoice = findWinningChoice(votingSpec, voteTallyStruct);

                        // Picking a default path if there is no rule winner
                        if (winningChoice == null) {
                            winningChoice = getDefaultChoice(votingSpec);
                        }
                    }

                    // completeVoting needs winningChoice to match an outgoing arrow label of this
                    // activity instance, otherwise it fails with 10456.
                    enactmentResult = completeVoting(winningChoice, procInst, procDef, actInst,
                                                     event, enactmentResult, dbConnection);

                    // Marking the event at the root of this behaviour as now handled.
                    dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, 1);
                    return enactmentResult;
                }

                // This is a voter's choice
                ArrowInstanceStruct[] oblgs = null;
                // i is declared outside the loop so that after the loop it equals oblgs.length
                // exactly when no arrow label matched.
                int i = 0;
                long choiceArwInstId = 0;
                // The obligations are the outgoing arrow instances of this activity instance; a
                // vote is only valid for one of their labels.
                oblgs = procInst.getObligations(actInst.getActivityInstanceId());

                // Checking if the arrowLabel corresponds to any of the outgoing arrows
                for(i = 0; i < oblgs.length; i++) {
                    if (choiceArrowLabel.equals(((ArrowInstanceStruct)oblgs[i]).label)){
                        choiceArwInstId = (oblgs[i]).arrowInstanceId;
                        break;
                    }
                }

                // Reject an arrowLabel that matches none of the outgoing arrows
                if(i >= oblgs.length &&
                   !event.eventType.equals("__EditActivate"))
                    throw new ServerOperationFailed(10456,"Illegal event : "+
                                                    event.eventType);

                if(event.eventType.equals("__EditActivate")){
                    throw new ServerOperationFailed(10456,"Illegal event : "+
                                                    event.eventType);
                }

                // Changing state and choice in the corresponding work item to record
                // their vote
                WorkItemStruct wis = dbConnection.getWorkItemWIId(workItemId);
                wis.state = 16;
                wis.choice = choiceArrowLabel;
                dbConnection.updateWorkItem(wis);

                // As in handleDecline, this count decides whether a plain state-change notice is
                // still needed after evaluation.
                int numCurrentNotificationEvents = enactmentResult.getNotificationEvents().size();

                // This call will create the necessary notification events apart from tallying
                // up the votes and deciding on the winning choice and completing the activity
                evaluateVotingRules(procInst, actInst, event, enactmentResult, dbConnection);

                // If no notification event has been generated up to this point, we generate a statechange
                // notification for the end user
                if (enactmentResult.getNotificationEvents().size() == numCurrentNotificationEvents) {
                    NotificationInfo ni = null;
                    WINotificationData nd = null;
                    ni = new NotificationInfo();
                    nd = new WINotificationData();

                    nd.eventType = NotificationTypeEnum.StateChange.value();
                    nd.eventClass = NotificationClassEnum.WorkItem.value();
                    nd.activityInstanceId = wis.activityInstanceId; // Not available directly
                    nd.processInstanceId = wis.processInstanceId;
                    nd.workItemId = workItemId;
                    nd.activityLabel = wis.label;
                    nd.processInstanceLabel = procInst.getLabel();
                    nd.processInstanceTitle = procInst.getTitle();
                    nd.timeStamp = System.currentTimeMillis();
                    nd.responsible = wis.responsible;
                    nd.workItemState = 16L;
                    nd.priority = procInst.getPriority();
                    nd.templateIdentifier = wis.templateIdentifier;
                    nd.processDefinitionLabel = wis.processDefinitionLabel;

                    ni.data = nd;
                    enactmentResult.addNotificationEvent(ni);
                }

                event.isHandled = 1;
                return enactmentResult;
            }
            else
                throw new ServerOperationFailed(10456,
                                                "ArrowLabel or WorkItemId for commitChoice not identified : "+
                                                event.eventType);

        } catch(Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"commitChoice: " + sof);
            throw sof;
        }
    }

    /**
     * Uses the full voterPoolSize from tallyVotes (voted plus not yet voted), unlike the direct
     * and timer completion paths, so thresholds are measured against everyone still able to vote.
     * Example: majority rule with 5 eligible work items needs 3; in mode 101 the third vote for A
     * closes the activity while 2 are still pending. Any mode other than 101 or 102 leaves the
     * activity open here.
     */
    private EventSet evaluateVotingRules(ProcessInstanceER procInst, ActivityInstanceStruct actInst, TWFEvent event,
                                         EventSet enactmentResult, DbServiceSR dbConnection)
        throws ServerOperationFailed {

        try{
            ProcessDefinitionER procDef = procInst.getProcessDefinition();
            ActivityDefinitionStruct actDef = procDef.getActivityDefinition(actInst.getActivityDefinitionId());
            // The spec is decoded from the activity definition's private data as UTF-8 XML on each
            // call.
            VotingSpecDPD votingSpec = (VotingSpecDPD)VotingSpecDPD.convertFromXML(
                                            new String(actDef.privateData,"UTF-8"));
            VoteTallyStruct voteTallyStruct = tallyVotes(dbConnection, actInst.getActivityInstanceId());

            // Mode 102: rules are only evaluated once everybody has responded
            if (votingSpec.evaluateRulesMode == 102){
                // numNotVoted of 0 means every work item is voted or declined, so at this point
                // voterPoolSize equals numVoted.
                if(voteTallyStruct.numNotVoted == 0) {
                    String winningChoice = findWinningChoice(votingSpec, voteTallyStruct);
                    if (winningChoice == null)
                        winningChoice = getDefaultChoice(votingSpec);

                    enactmentResult = completeVoting(winningChoice, procInst, procDef, actInst,
                                                     event, enactmentResult, dbConnection);
                }
            }
            // Mode 101: rules are evaluated every time somebody declines or gives a vote
            else if (votingSpec.evaluateRulesMode == 101) {
                // In this mode a rule can win before everyone has responded; the default path
                // waits until nobody is pending, so an early stalemate keeps the activity open.
                String winningChoice = findWinningChoice(votingSpec, voteTallyStruct);
                if (winningChoice != null)
                    enactmentResult = completeVoting(winningChoice, procInst, procDef, actInst,
                                                     event, enactmentResult, dbConnection);
                // If no rule wins the vote, choose a default path provided that
                // all the users have voted and returned.
                else if(voteTallyStruct.numNotVoted == 0) {
                    winningChoice = getDefaultChoice(votingSpec);
                    enactmentResult = completeVoting(winningChoice, procInst, procDef, actInst,
                                                     event, enactmentResult, dbConnection);
                }
            }

        } catch(Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"evaluateVotingRules: " + sof);
            throw sof;
        }

        return enactmentResult;
    }

    /**
     * Closes the activity along one outgoing arrow. The steps run in order: find the arrow,
     * activate it, run the epilog, remove work items and timers, write history, set the activity
     * state, then queue notifications. A winningChoice matching no outgoing label fails before any
     * of this; a null winningChoice fails at equals and is wrapped as 10456.
     */
    private EventSet completeVoting(String winningChoice, ProcessInstanceER procInst, ProcessDefinitionER procDef,
                                    ActivityInstanceStruct actInst, TWFEvent event, EventSet enactmentResult, DbServiceSR dbConnection)
        throws ServerOperationFailed, RemoteException {

        try {
            ArrowInstanceStruct[] oblgs = null;
            int i = 0;
            long winningArwInstId = -1;
            oblgs = procInst.getObligations(actInst.getActivityInstanceId());

            // Choosing the winning arrow that will be followed
            for(i = 0; i < oblgs.length; i++) {
                if (winningChoice.equals(((ArrowInstanceStruct)oblgs[i]).label)){
                    winningArwInstId = (oblgs[i]).arrowInstanceId;
                    break;
                }
            }

            if (winningArwInstId == -1)
                throw new ServerOperationFailed(10456,
                                                "Winning arrowInstance not found with name: "+
                                                winningChoice);


            // Generate follow-on event from the 'winning' arrow
            TWFEvent evt;
            // The new "__Activate" event is produced by this activity instance and consumed by the
            // winning arrow instance, with a freshly allocated history id.
            evt = new TWFEvent();
            evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History,dbConnection);

            evt.eventType = "__Activate";
            evt.eventCode = HistoryEventCodeEnum.Activate.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new java.util.Date().getTime();
            evt.responsible = "__process";
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_ACTIVITY;
            evt.producerId = actInst.getActivityInstanceId();
            evt.consumerType = WFElement.METATYPE_ARROW;
            evt.consumerId = winningArwInstId;
            evt.processInstanceId = actInst.getProcessInstanceId();
            evt.procInst  = event.procInst;
            // The transaction flag is copied from the activity instance so the arrow is processed
            // the same way.
            evt.inTxn = actInst.isInTxn();

            // A fresh Arrow handler processes the activation at once and adds its own results to
            // the same enactmentResult.
            ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true);
            arrwType.handleEvent(evt, dbConnection, enactmentResult);

            // Record the followed arrow as modified
            enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId));

            // The activity's actor becomes "__process", matching the responsible value on the
            // activation event.
            procInst.setActivityActor( "__process", actInst.getActivityInstanceId());

            ActivityDefinitionStruct actDef = null;
            // The activity definition is loaded only when one of the epilog flags is set;
            // otherwise actDef stays null and both guarded epilog calls below are skipped, so
            // these flag tests must stay identical.
            if(ActivityFlags.hasEpilogScript(actInst.getFlags()) ||
               ActivityFlags.hasEpilogJAction(actInst.getFlags()))
                actDef = dbConnection.getActivityDefinition(actInst.getActivityDefinitionId());
            // Execute Epilog
            ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());
            if (ActivityFlags.hasEpilogScript(actInst.getFlags()))
                sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
            if (ActivityFlags.hasEpilogJAction(actInst.getFlags()))
                JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec);

            WorkItemStruct[] wiStruct = null;
            // One timestamp is taken before deletion and shared by every work-item deletion notice
            // below.
            long workItemCompleteTime = System.currentTimeMillis();

            //Delete WorkItems
            wiStruct = deleteWorkItems(actInst, dbConnection);

            // Timer cleanup runs only when the activity's flags say it has timers; the instance's
            // timer list is then set to null.
            if(ActivityFlags.hasTimers(actInst.getFlags())) {
                deleteTimerEvents(actInst.getActivityInstanceId(), dbConnection);
                TimerInstanceStruct[] timers = new TimerInstanceStruct[actInst.getTimers().length];
                // Set the timers to null
                procInst.setActivityTimers(actInst.getActivityInstanceId(), null);
            }

            // Persist event
            dbConnection.createHistory(evt.getDBObj());
            // Update DB
            event.isHandled = 1;
            // Called after isHandled is set to 1, so the event's stored object carries the handled
            // flag.
            event.updateDBObj();

            // Change the state of the activity instance
            procInst.setActivityState(actInst.getActivityInstanceId(),
                                      5);

            // Get values for notification event
            String procLabel = null;
            String procTitle = null;
            int procPriority = -1;
            procLabel = procInst.getLabel();
            procPriority = procInst.getPriority();
            procTitle = procInst.getTitle();

            // For a process definition in state 1, record an additional history event.
            ProcessDefinitionStruct procDefStruct = dbConnection.getProcessDefinition(procInst.getProcDefId());
            if(procDefStruct != null && procDefStruct.state ==
               1) {

               TWFEvent evt1 = new TWFEvent();
               evt1.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History,dbConnection);
               evt1.eventType = event.eventType;
               evt1.eventCode = 12;
               evt1.eventData = event.eventData;
               evt1.timeStamp = new java.util.Date().getTime();
               evt1.responsible = event.responsible;
               evt1.isHandled = 6;
               evt1.producerType = WFElement.METATYPE_PROCESS;
               evt1.producerId = event.producerId;
               evt1.consumerType = WFElement.METATYPE_ACTIVITY;
               evt1.consumerId = event.consumerId;
               evt1.processInstanceId = event.processInstanceId;
               evt1.updateDBObj();

               dbConnection.createHistory(evt1.getDBObj());

               // If an analytics server is configured, send out a VMEvent
               // carrying the exposed process data

               if((svcs.sysEnv.vAnalyticsServerName != null) && (svcs.sysEnv.vAnalyticsServerName.trim().length() > 0)) {

                   DataSetDefinitionStruct sourceDataSet =
                     dbConnection.getProcessDataSetDefinition(procDefStruct.processDefinitionId);
                   AVLElement[] avls = procInst.getAllProcessDataSetElements(null);
                   AVLElement[] exposedFields = SrvrUtils.getExposedFields(
                                               sourceDataSet, avls);

                   VMEvent cvEvent = SrvrUtils.createVMEvent(evt1,
                                                             exposedFields,
                                                             procDefStruct.processDefinitionId,
                                                             actInst.getActivityDefinitionId(),
                                                             actInst.getTypeId());
                   if (cvEvent != null)
                       enactmentResult.addVmEvent(cvEvent);

               }
            }

            NotificationInfo ni = null;
            WINotificationData nd = null;
            // Each returned work item yields one Delete notification carrying its own responsible
            // user, state and template data.
            for(i = 0; i < wiStruct.length; i++){
                // Send notification of workitem being deleted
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
            } // for

            // Send state change notification for activity instance
            ni = new NotificationInfo();
            AINotificationData aind = new AINotificationData();
            aind.eventType = NotificationTypeEnum.StateChange.value();
            aind.eventClass = NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId = actInst.getActivityInstanceId();
            aind.processInstanceId = actInst.getProcessInstanceId();
            aind.activityInstanceState = 5L;
            ni.data = aind;
            enactmentResult.addNotificationEvent(ni);

        } catch(Exception e){
            dLog.prn(0,"completeVoting: " + e);
            dLog.prn(e);
            throw new ServerOperationFailed(10456, e);
        }

        return enactmentResult;
    }

    // The voting rules are checked in order; the first rule whose threshold
    // is reached decides the winning arrow.
    private String findWinningChoice(VotingSpecDPD votingSpec, VoteTallyStruct voteTallyStruct) {
        String winningChoice = null;
        Vector votingRules = votingSpec.votingRuleVec;
        VotingRuleDPD vr = null;
        int length = votingRules.size();

        for(int i=0; i < length; i++){
            vr = (VotingRuleDPD) votingRules.elementAt(i);
            String choice = vr.arrowLabel;
            // Votes are counted per arrow label, the same strings tallyVotes collected from work
            // item choices.
            int votes = voteTallyStruct.getVoteCount(choice);
            double thresholdDbl = (double) vr.threshold;
            double voterPoolSizeDbl = (double) voteTallyStruct.voterPoolSize;
            int winningThreshold = 0;

            // 2: absolute count, 1: percentage of the voter pool, 0: majority
            if(vr.type == 2)
                winningThreshold = vr.threshold;
            else if(vr.type == 1) {
                // The percentage is rounded up. Example: 60% of a pool of 7 is 4.2, so 5 votes are
                // needed; a pool of 0 gives threshold 0, which any count meets.
                winningThreshold = (int) Math.ceil( (thresholdDbl/100.0)*voterPoolSizeDbl);
            }
            else if(vr.type == 0) {
                // Strict majority. Pool 4 gives 4/2+1=3, pool 5 gives (5+1)/2=3, and pool 0 gives
                // 1, so with nobody eligible a majority rule needs one vote.
                if ((double)voterPoolSizeDbl%2 == 0)
                    winningThreshold = (int) ((voterPoolSizeDbl)/2)+1;
                else winningThreshold = (int)(((voterPoolSizeDbl)+1)/2);
            }

            // A rule type other than 0, 1 or 2 leaves winningThreshold at 0, which any vote count
            // meets.
            if(votes >= winningThreshold){
                winningChoice = choice;
                return winningChoice;
            }
        }

        return null;
    } // findWinningChoice

    /**
     * Counts each work item of the activity instance exactly once: state 16 adds its choice to the
     * vote counts, state 6 counts as declined, and every other state, including accepted 8, counts
     * as not voted. voterPoolSize excludes decliners; numberOfAssignees counts all work items. No
     * work items give all counts 0.
     */
    private VoteTallyStruct tallyVotes(DbServiceSR dbConnection, long actInstId) throws ServerOperationFailed, RemoteException {
        VoteTallyStruct voteTallyStruct = new VoteTallyStruct();

        try{
            WorkItemStruct[] workItems = dbConnection.getActivityWorkItems(actInstId);

            voteTallyStruct.numberOfAssignees = workItems.length;
            int length = workItems.length;

            for(int i=0; i < length; i++){

                // Voted
                if(workItems[i].state == 16) {
                    voteTallyStruct.incrementVoteCount(workItems[i].choice);
                    voteTallyStruct.numVoted++;
                }
                else if (workItems[i].state == 6) {
                    voteTallyStruct.numDeclined++;
                } else {
                    voteTallyStruct.numNotVoted++;
                }
            }

            voteTallyStruct.voterPoolSize = voteTallyStruct.numVoted + voteTallyStruct.numNotVoted;
            return voteTallyStruct;

        } catch(Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"tallyVotes: " + sof);
            throw sof;
        }
    } // tallyVotes

    /**
     * Handles a fired activity timer: the activity timer type resolves it and may return a
     * completion choice, a follow-up timed event, or neither. A choice completes the vote; a
     * follow-up event is scheduled as a new timer. Afterwards the triggering history row is
     * flagged handled and the activity's timer list is updated.
     */
    protected EventSet handleTimerEvent(TWFEvent event, ProcessInstanceER procInst,
                                        ActivityInstanceStruct actInst, EventSet enactmentResult,
                                        DbServiceSR dbConnection) throws ServerOperationFailed {
        // Process the timerEvent
        if(DebugLog.TRACE_INF)
            dLog.prn("handleTimerEvent(event, procInst, procDef, actInst, dbcon)");

        String[] eleNames = null;

        try {
            TimerInstanceStruct[] timerStruct = null;

            // Obtain the name-value pairs from the process data-set
            DataSetDefinitionStruct sourceDataSet = dbConnection.getProcessDataSetDefinition(procInst.getProcDefId());
            DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
            eleNames = new String[sourceDataSetElems.length];
            for(int k = 0; k < eleNames.length; k++) {
                eleNames[k] = sourceDataSetElems[k].name;
            }
            NameValueStruct[] avl = null;
            avl = procInst.getProcessDataSetElements(eleNames);
            TimerEngine te = svcs.te;
            ActivityTimerType tt = (ActivityTimerType)te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));
            ActivityTimerDefinitionStruct atds = null;

            // The incoming event's producerId is used as the timer instance id, whose definition
            // id then leads to the timer definition.
            TimerInstanceStruct tis = dbConnection.getTimerInstance(event.producerId);
            atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);

            // Resolve the event. A particular implementation could resolve the event by creating another
            // timer instance. If this is done here, and the timer event is handled, then the timer instance
            // will also have to be sent out as a part of the enactment result.
            StringWrapper choiceWrapper = new StringWrapper();
            // The resolver reports a completion choice through choiceWrapper instead of its return
            // value; the returned TimedEvent is only the follow-up timer.
            TimedEvent tEvt = tt.resolveTimerTask(atds, avl, event, "VotingActivity", enactmentResult, choiceWrapper);
            String completeTimerTaskChoice = choiceWrapper.getString();
            if (completeTimerTaskChoice != null) {
                // Eliminate any other outstanding timer events for this activity since we have finished
                // now by another route.
                deleteTimerEvents(actInst.getActivityInstanceId(), dbConnection);

                ProcessDefinitionER procDef = procInst.getProcessDefinition();
                String winningChoice = null;

                // Follow the timer's choice unless it is "(none)"
                if (!completeTimerTaskChoice.equals("(none)"))
                    winningChoice = completeTimerTaskChoice;
                else {
                    ActivityDefinitionStruct actDef = procDef.getActivityDefinition(actInst.getActivityDefinitionId());
                    VotingSpecDPD votingSpec = (VotingSpecDPD)VotingSpecDPD.convertFromXML(
                                                   new String(actDef.privateData, "UTF-8"));
                    VoteTallyStruct voteTallyStruct = tallyVotes(dbConnection, actInst.getActivityInstanceId());
                    // As in commitChoice, the pool is cut down to cast votes only, so pending
                    // voters do not block a rule when the timer forces a decision.
                    voteTallyStruct.voterPoolSize = voteTallyStruct.voterPoolSize-voteTallyStruct.numNotVoted;

                    // Picking the voting winner according to rules config
                    winningChoice = findWinningChoice(votingSpec, voteTallyStruct);

                    // Picking a default path if there is no rule winner
                    if (winningChoice == null) {
                         winningChoice = getDefaultChoice(votingSpec);
                    }
                }
                enactmentResult = completeVoting(winningChoice, procInst, procDef, actInst, event, enactmentResult, dbConnection);
            }
            else if (tEvt != null && atds != null) {
                // The follow-up timer gets a new timer instance id and consumes itself as the
                // timer-type consumer; responsible holds the activity instance id as text.
                timerStruct = new TimerInstanceStruct[1];
                tEvt.timerInstanceId = LookupService.getDbObjectId(DbObjectTypeEnum.TimerInstance,dbConnection);
                tEvt.timerDefinitionId = atds.timerDefinitionId;
                tEvt.eventType = "__TimerEvent";
                tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
                tEvt.producerType = WFElement.METATYPE_ACTIVITY;
                tEvt.producerId = actInst.getActivityInstanceId();
                tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
                tEvt.consumerId = tEvt.timerInstanceId;
                tEvt.isHandled = 0;
                tEvt.timestamp = new java.util.Date().getTime();
                tEvt.responsible = new Long(actInst.getActivityInstanceId()).toString();
                tEvt.processInstanceId = actInst.getProcessInstanceId();

                tis = tEvt.updateDBObject();
                timerStruct[0] = tis;

                // The created timer event is returned in the enactment result as well as being
                // kept in timerStruct for the activity's timer list.
                TimerInstanceStruct tmpTimerStruct = TimerEngine.createEvent(tEvt, dbConnection);
                enactmentResult.addTimerEvent(tmpTimerStruct);
            }

            dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, 1);

            // With no follow-up event, the timer list becomes one struct carrying only the fired
            // timer's id; with a follow-up, it holds the new timer.
            if(tEvt == null) {
                TimerInstanceStruct[] ts = new TimerInstanceStruct[1];
                ts[0] = new TimerInstanceStruct();
                ts[0].timerInstanceId = event.producerId;
                procInst.setActivityTimers(actInst.getActivityInstanceId(), ts);
            }
            else if (timerStruct != null)
                procInst.setActivityTimers(actInst.getActivityInstanceId(), timerStruct);

        } catch(Exception e) {
            dLog.prn(0,"handleTimerEvent: " + e);
            dLog.prn(e);
            throw new ServerOperationFailed(10456, e);
        }

        return enactmentResult;
    }

    /**
     * A null or whitespace-only defaultChoice falls back to the first voting rule's arrow label; a
     * spec with neither fails with 10471. A non-blank default is returned as stored, without
     * trimming.
     */
    private String getDefaultChoice(VotingSpecDPD votingSpec) throws ServerOperationFailed {
        String choice = null;

        if (votingSpec.defaultChoice == null || votingSpec.defaultChoice.trim().equals("")) {
            if (votingSpec.votingRuleVec.size() > 0) {
                VotingRuleDPD firstVotingRule = (VotingRuleDPD)votingSpec.votingRuleVec.elementAt(0);
                choice = firstVotingRule.arrowLabel;
            }
            else
                throw new ServerOperationFailed(10471);
        }
        else
            choice = votingSpec.defaultChoice;
        return choice;
    }

    /**
     * Completes the vote for a bare "(none)" choice event using only cast votes: voterPoolSize is
     * reduced to numVoted before the rules run. Example: 6 work items, 2 voted A, 4 pending,
     * majority rule: pool 2 needs 2/2+1=2 votes, so A wins.
     */
    protected EventSet processTimerChoice(TWFEvent event, ProcessInstanceER procInst, ActivityInstanceStruct actInst, EventSet enactmentResult,
                                             DbServiceSR dbConnection) throws ServerOperationFailed, RemoteException {

        try {
            ProcessDefinitionER procDef = procInst.getProcessDefinition();
            ActivityDefinitionStruct actDef = procDef.getActivityDefinition(actInst.getActivityDefinitionId());
            String s = new String(actDef.privateData, "UTF-8");
            VotingSpecDPD votingSpec = (VotingSpecDPD)VotingSpecDPD.convertFromXML(s);
            VoteTallyStruct voteTallyStruct = tallyVotes(dbConnection, actInst.getActivityInstanceId());
            voteTallyStruct.voterPoolSize = voteTallyStruct.voterPoolSize-voteTallyStruct.numNotVoted;

            // Picking the voting winner according to rules config
            String winningChoice = findWinningChoice(votingSpec, voteTallyStruct);

            // Picking a default path if there is no rule winner
            if (winningChoice == null) {
                winningChoice = getDefaultChoice(votingSpec);
            }

            enactmentResult = completeVoting(winningChoice, procInst, procDef, actInst, event, enactmentResult, dbConnection);
            return enactmentResult;
        } catch(Exception e){
            ServerOperationFailed sof = new ServerOperationFailed(10456,e);
            dLog.prn(0,"processNoneChoice: " + sof);
            throw sof;
        }
    }

} // VotingActivity class
