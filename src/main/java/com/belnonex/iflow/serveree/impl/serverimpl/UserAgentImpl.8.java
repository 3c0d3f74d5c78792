package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import java.util.Hashtable;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

// Process instance operations that run against a cached process instance: commit and cancel of
// edits, activation, history, attachments, data set elements, choices, work items and state changes.
// Each operation logs its call; on failure it marks the transaction outcome and rethrows.
public class UserAgentImpl implements UserAgent, SessionSynchronization {

    /**
     * This context is passed to every process instance call and cache lookup in this class.
     */
    public String localClientContext;
    public DebugLog dLog;
    /**
     * This maps a Long iterator id to the ElementIteratorSR that piGetHistory created.
     */
    public Hashtable iteratorTable;

    /**
     * This holds SQ notifications added directly by this class. It is filled in piMakeChoice for
     * the parent of a sub process.
     */
    protected Vector returnSQNotifs = new Vector();
    /**
     * bPost is set to true by every operation that successfully hands pending events to
     * updateEventVector. No method here sets it back to false.
     */
    protected boolean bPost = false;

    // Process Instance operations
    public ProcessInstanceStruct piCommitEditForEnactment(long piId, String notUsed, ProcessEditStruct pes)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piCommitEditForEnactment piid=" + piId);
        ProcessInstanceStruct pis = null;
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pis = pi.commitEditForEnactment(localClientContext, pes);
            // The third argument (vms) is null here. Only piActivateDeactivateNode, piStart and
            // piMakeChoice pass pi.getVmsToPost().
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            // bPost is set only after the pending events have been handed to updateEventVector. A
            // failure before this line leaves bPost unchanged from earlier calls.
            bPost = true;
            return pis;
        } catch (Exception E) {
            // Every state-changing operation marks the transaction outcome with 0 before it
            // rethrows, so the failure is recorded even if the caller catches the exception.
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10038,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piCommitEditForEnactment");
            throw sof;
        }
    }

    public void piCancelEditForEnactment(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piCancelEditForEnactment piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // Cancelling an edit queues no events and does not set bPost.
            pi.cancelEditForEnactment(localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10039,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piCancelEditForEnactment");
            throw sof;
        }
    }

    public void piActivateDeactivateNode(long piid, ActDeactStateStruct actDeactStruct)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piActivateDeactivateNode piid=" + piid);
        try {
            // This is the only operation here that asserts the client context exists before the
            // cache lookup.
            AssertContextExists(localClientContext);
            ProcessInstanceER pi = getProcInstFromCache(piid, localClientContext);
            pi.activateDeactivateNode(actDeactStruct, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    pi.getVmsToPost(),
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            // Unlike the other operations, this one neither logs the failure nor adds an error
            // code or piId. A ServerOperationFailed is rethrown unchanged, and anything else is
            // wrapped.
            if (E instanceof ServerOperationFailed)
                throw (ServerOperationFailed) E;
            else
                throw new ServerOperationFailed(E);
        }
    }

    public ProcessInstanceStruct piGetAllDetails(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetAllDetails piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // With the object cache enabled, the struct is cloned and attachments are cleared only
            // on the clone. Clearing them on pis itself would change the struct that getAllDetails
            // returned.
            if (SystemEnvironment.vObjectCacheEnabled) {
                ProcessInstanceStruct pis = pi.getAllDetails(localClientContext);
                ProcessInstanceStruct tmpPis = pis.cloneStruct();
                tmpPis.attachments = null;
                return tmpPis;
            }
            // Without the object cache, the struct is returned as getAllDetails produced it,
            // attachments included.
            return pi.getAllDetails(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10448,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetAllDetails");
            throw sof;
        }
    }

    public long piSubProcessWorkItem(long piId, long subProcDefId,
            long actInstId, MapElement[] dataMap, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSubProcessWorkItem piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // The id returned by subProcessWorkItem is returned only after the events have been
            // queued and bPost has been set.
            long id = pi.subProcessWorkItem(subProcDefId, actInstId, dataMap, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
            return id;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10517,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSubProcessWorkItem");
            throw sof;
        }
    }

    // History
    public long piGetHistory(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetHistory piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            ElementIteratorSR eiSr = pi.getHistory(localClientContext);
            // The iterator is stored under a fresh id in iteratorTable, keyed as a Long, and only
            // that id goes back to the caller. Later calls must use the same Long key to find it.
            long iteratorId = getIteratorObjectId();
            // If put fails, the exception is reported under 10435 like any other failure here, and
            // no transaction outcome is set.
            iteratorTable.put(new Long(iteratorId), eiSr);
            return iteratorId;
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10435,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetHistory");
            throw sof;
        }
    }

    public HistoryStruct[] piGetOutStandingEvents(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetOutStandingEvents piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getOutStandingEvents(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10456,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetOutStandingEvents");
            throw sof;
        }
    }

    // Attachments
    public NameValueStruct[] piGetAttachments(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetAttachments piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getAttachments(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10025,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetAttachments");
            throw sof;
        }
    }

    /**
     * The forms come back as the raw bytes given by the process instance. On failure, the error
     * carries only piId, not the activity instance id.
     */
    public byte[] piGetFormsForActivityInstance(long piId, long activityInstId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetFormsForActivityInstance piid=" + piId +
                    " aiid=" + activityInstId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getFormsForActivityInstance(activityInstId, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10067,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetFormsForActivityInstance");
            throw sof;
        }
    }

    // Data set elements
    public AVLElement[] piGetAllProcessDataSetElements(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetAllProcessDataSetElements piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getAllProcessDataSetElements(localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10075,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetAllProcessDataSetElements");
            throw sof;
        }
    }

    public NameValueStruct[] piGetProcessDataSetElements(long piId, String[] attributeNameList, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetProcessDataSetElements piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getProcessDataSetElements(attributeNameList, localClientContext);
        } catch (Exception E) {
            // This reuses error code 10075 from piGetAllProcessDataSetElements, so the code alone
            // does not tell the two calls apart.
            ServerOperationFailed sof = new ServerOperationFailed(10075,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetProcessDataSetElements");
            throw sof;
        }
    }

    public void piSetProcessDataSetElements(long piId, NameValueStruct[] avl, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSetProcessDataSetElements piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // Setting data set elements queues no events and does not set bPost, although a
            // failure still sets the outcome.
            pi.setProcessDataSetElements(avl, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10064,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSetProcessDataSetElements");
            throw sof;
        }
    }

    // Arrows
    public ArrowInstanceStruct[] piGetChoiceArrowInstances(long piId, long activityId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetChoiceArrowInstances piid=" + piId +
                    " aiid=" + activityId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // On failure, the error text carries piId but not activityId.
            return pi.getChoiceArrowInstances(activityId, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10214,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetChoiceArrowInstances");
            throw sof;
        }
    }

    // ActivityInstance
    public ActivityInstanceStruct piGetActivity(long piId, long activityID, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piGetActivity piid=" + piId +
                    " aiid=" + activityID);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            return pi.getActivity(activityID, localClientContext);
        } catch (Exception E) {
            ServerOperationFailed sof = new ServerOperationFailed(10073,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piGetActivity");
            throw sof;
        }
    }

    public void piActivateActivityInstance(long piId, long activityInstanceId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piActivateActivityInstance piid=" + piId +
                    " aiid=" + activityInstanceId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // Activating, deactivating and resetting an activity instance queue no events and do
            // not set bPost.
            pi.activateActivityInstance(activityInstanceId, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10055,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piActivateActivityInstance");
            throw sof;
        }
    }

    public void piDeactivateActivityInstance(long piId, long activityInstanceId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piDeactivateActivityInstance piid=" + piId +
                    " aiid=" + activityInstanceId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.deactivateActivityInstance(activityInstanceId, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10056,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piDeactivateActivityInstance");
            throw sof;
        }
    }

    public void piResetActivityInstance(long piId, long activityInstanceId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piResetActivityInstance piid=" + piId +
                    " aiid=" + activityInstanceId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.resetActivityInstance(activityInstanceId, localClientContext);
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10058,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piResetActivityInstance");
            throw sof;
        }
    }

    public void piStart(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piStart piid=" + piId);
        try {
            // checkMaxEvents runs before the process instance is fetched. When it throws, nothing
            // is loaded or started, and the failure is still reported under 10211 with the outcome
            // set.
            checkMaxEvents("piStart");
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.start(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    pi.getVmsToPost(),
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10211,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piStart");
            throw sof;
        }
    }

    public void piAbort(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piAbort piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.abort(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10077,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piAbort");
            throw sof;
        }
    }

    public void piSuspend(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSuspend piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.suspend(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10069,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSuspend");
            throw sof;
        }
    }

    public void piResume(long piId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piResume piid=" + piId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.resume(localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10036,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piResume");
            throw sof;
        }
    }

    public void piMakeChoice(long piId, long wid, long arrowId, String notUsed, long duration)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piMakeChoice piid=" + piId +
                    " wid=" + wid +
                    " arrow=" + arrowId);
        try {
            // This is the same pre-check as in piStart, done before the choice is made.
            checkMaxEvents("piMakeChoice");
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // duration is passed through unchanged to makeChoice.
            pi.makeChoice(wid, arrowId, localClientContext, duration);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    pi.getVmsToPost(),
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            // A sub process also notifies its parent process instance of the change
            ProcessInstanceStruct pistr = pi.getAllDetails(localClientContext);
            // Only a process instance with a positive parentId is treated as a sub process. For a
            // top-level instance the parent lookup is skipped and no extra notification is queued.
            if (pistr.parentId > 0) {
                ProcessInstanceER piParent = getProcInstFromCache(pistr.parentId, localClientContext);
                ProcessInstanceStruct pistrparent = piParent.getAllDetails(localClientContext);
                SQNotificationData nd = new SQNotificationData();
                nd.eventType = NotificationTypeEnum.Modify.value();
                nd.eventClass = NotificationClassEnum.Any.value();
                nd.procInstId = pistr.parentId;
                // The notification carries the parent's sequence id, not the child's, so the
                // parent has to be loaded from the cache and read here.
                nd.sequenceId = pistrparent.sequenceId;
                nd.objectType = NotificationClassEnum.ProcessInstance.value();
                // This is added straight to returnSQNotifs, after updateEventVector has already
                // queued the child's own notifications. If anything below this point throws, the
                // entry stays in the vector even though the transaction outcome is set.
                this.returnSQNotifs.add(nd);
            }
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10022,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piMakeChoice");
            throw sof;
        }
    }

    public void piSuspendWorkItem(long piId, long workItemId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piSuspendWorkItem piid=" + piId + " wiid=" + workItemId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.suspendWorkItem(workItemId, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            // 10069 is shared with piSuspend.
            ServerOperationFailed sof = new ServerOperationFailed(10069,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piSuspendWorkItem");
            throw sof;
        }
    }

    public void piResumeWorkItem(long piId, long workItemId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piResumeWorkItem piid=" + piId + " wiid=" + workItemId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            pi.resumeWorkItem(workItemId, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            // 10036 is shared with piResume.
            ServerOperationFailed sof = new ServerOperationFailed(10036,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piResumeWorkItem");
            throw sof;
        }
    }

    public void piMarkWorkItemRead(long piId, long workItemId, String notUsed)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("piMarkWorkItemRead piid=" + piId + " wiid=" + workItemId);
        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            // Marking a work item read queues events like any other state change, so bPost is set
            // and the outcome is marked on failure.
            pi.markWorkItemRead(workItemId, localClientContext);
            updateEventVector(pi.getNotificationsToPost(),
                    pi.getEnactmentsToPost(),
                    null,
                    pi.getSQNotificationsToPost(),
                    pi.getTimerInstanceToPost());
            bPost = true;
        } catch (Exception E) {
            setTxOutcome(0);
            ServerOperationFailed sof = new ServerOperationFailed(10439,
                    E, Long.toString(piId));
            dLog.prnEx(sof, "piMarkWorkItemRead");
            throw sof;
        }
    }
}
