package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.ProcessType;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A process instance loaded from the database (its ProcessInstanceStruct with the activity and
 * arrow instances). The engine nodes change it while they handle an event and the flow engine
 * writes it back with updateForEnactment. The operations of the user agent check what they can
 * at once (states, ids) and queue the event that does the work, with its History row, to the
 * flow engine; what is to be posted is left in the get...ToPost vectors (each read empties it).
 * The run-time info of the activities (assignees, sub-process mapping) is kept in the instance's
 * private data (ProcessInstancePD in ProcessInstanceStruct.attachments).
 */
public class ProcessInstanceERImpl extends TWFElement implements ProcessInstanceER {

    /** isHandled of a History row whose event waits for the flow engine. */
    static final int UNHANDLED = 0;
    /** isHandled of a History row not yet handled, after a fail-over. */
    static final int UNHANDLED_RECOVERED = 6;

    private DebugLog dLog = new DebugLog("ProcessInstanceERImpl");

    private ProcessInstanceStruct pis;
    private ProcessInstancePD pipd;
    private ProcessDefinitionER procDef;

    private Vector vmsToPost = new Vector();

    public ProcessInstanceERImpl(ProcessInstanceStruct pis) {
        this.pis = pis;
        this.twfElementId = pis.processInstanceId;
    }

    // ---- identity and details ---------------------------------------------------------------

    public ProcessInstanceStruct getAllDetails(String clientContext) {
        return pis;
    }

    public long getState() {
        return pis.state;
    }

    public long getProcDefId() {
        return pis.processDefinitionId;
    }

    public long getFlags() {
        return pis.flags;
    }

    public int getPriority() {
        return pis.priority;
    }

    public String getLabel() {
        return pis.label;
    }

    public String getTitle() {
        return pis.title;
    }

    public String getInitiator() {
        return pis.initiator;
    }

    public String getCommaSeparatedOwners() {
        return pis.owners == null ? "" : pis.owners;
    }

    public String[] getOwners() {
        Vector owners = new Vector();
        StringTokenizer st = new StringTokenizer(getCommaSeparatedOwners(), ",");
        while (st.hasMoreTokens()) {
            String owner = st.nextToken().trim();
            if (owner.length() > 0)
                owners.addElement(owner);
        }
        String[] result = new String[owners.size()];
        owners.copyInto(result);
        return result;
    }

    /**
     * @return true if user (any case) is an owner or the initiator of the instance, an assignee
     *         of one of its activities or the responsible of one of its work items
     */
    public boolean isOwnerOrAssignee(String user) throws ServerOperationFailed {
        if (user == null)
            return false;
        if (contains(getOwners(), user) || user.equalsIgnoreCase(pis.initiator))
            return true;
        for (int i = 0; pis.activities != null && i < pis.activities.length; i++) {
            if (contains(getActivityAssignees(pis.activities[i].getActivityInstanceId()), user))
                return true;
        }
        DbServiceSR dbs = LookupService.getDbService();
        try {
            for (int i = 0; pis.activities != null && i < pis.activities.length; i++) {
                if (contains(dbs.getActivityResponsibles(pis.activities[i].getActivityInstanceId()), user))
                    return true;
            }
            return false;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10439, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i]))
                return true;
        }
        return false;
    }

    public String[] getMembers(String role) throws ServerOperationFailed {
        return LookupService.getDirectoryService().getUserList(role, twfElementId);
    }

    public ProcessDefinitionER getProcessDefinition() throws ServerOperationFailed {
        if (procDef == null)
            procDef = LookupService.getProcessDefinition(pis.processDefinitionId);
        return procDef;
    }

    public ProcessDefinitionER getProcessDefinition(String clientContext) throws ServerOperationFailed {
        return getProcessDefinition();
    }

    // ---- activity and arrow instances -------------------------------------------------------

    public ActivityInstanceStruct getActivityInstance(long activityInstanceId) {
        for (int i = 0; pis.activities != null && i < pis.activities.length; i++) {
            if (pis.activities[i].getActivityInstanceId() == activityInstanceId)
                return pis.activities[i];
        }
        return null;
    }

    public ArrowInstanceStruct[] getExpectations(long activityInstanceId) {
        return arrows(activityInstanceId, false);
    }

    public ArrowInstanceStruct[] getObligations(long activityInstanceId) {
        return arrows(activityInstanceId, true);
    }

    private ArrowInstanceStruct[] arrows(long activityInstanceId, boolean leaving) {
        Vector v = new Vector();
        for (int i = 0; pis.arrows != null && i < pis.arrows.length; i++) {
            long end = leaving ? pis.arrows[i].srcActivityInstanceId : pis.arrows[i].targetActivityInstanceId;
            if (end == activityInstanceId)
                v.addElement(pis.arrows[i]);
        }
        ArrowInstanceStruct[] result = new ArrowInstanceStruct[v.size()];
        v.copyInto(result);
        return result;
    }

    public long getArrowInstanceId(long arrowDefinitionId) {
        for (int i = 0; pis.arrows != null && i < pis.arrows.length; i++) {
            if (pis.arrows[i].arrowDefinitionId == arrowDefinitionId)
                return pis.arrows[i].arrowInstanceId;
        }
        return -1;
    }

    public void setActivityState(long activityInstanceId, int state) {
        ActivityInstanceStruct ai = getActivityInstance(activityInstanceId);
        if (ai != null)
            ai.setState(state);
    }

    public void setActivityTimers(long activityInstanceId, TimerInstanceStruct[] timers) {
        ActivityInstanceStruct ai = getActivityInstance(activityInstanceId);
        if (ai != null)
            ai.setTimers(timers == null ? new TimerInstanceStruct[0] : timers);
    }

    public void setActivityPrivateData(long activityInstanceId, byte[] privateData) {
        ActivityInstanceStruct ai = getActivityInstance(activityInstanceId);
        if (ai != null)
            ai.setPrivateData(privateData);
    }

    public void setActivitySubProcId(long activityInstanceId, long subProcessInstanceId) {
        ActivityInstanceStruct ai = getActivityInstance(activityInstanceId);
        if (ai != null)
            ai.setSubProcessInstanceId(subProcessInstanceId);
    }

    public void setActivityDueDateExp(long activityInstanceId, long expirationTime) {
        ActivityInstanceStruct ai = getActivityInstance(activityInstanceId);
        if (ai != null)
            ai.setDueDateExpirationTime(expirationTime);
    }

    /** The actor who completed the activity becomes its one assignee. */
    public void setActivityActor(String actor, long activityInstanceId) {
        setActivityAssignees(activityInstanceId, new String[] { actor });
    }

    public String[] getActivityAssignees(long activityInstanceId) {
        ActivityInfo info = (ActivityInfo) privateData().activityInfos.get(new Long(activityInstanceId));
        return info == null ? new String[0] : info.assignees;
    }

    public void setActivityAssignees(long activityInstanceId, String[] assignees) {
        getActivityInfo(activityInstanceId).assignees = assignees;
    }

    /** @return the run-time info of the activity instance (made on first use) */
    public ActivityInfo getActivityInfo(long activityInstanceId) {
        Hashtable infos = privateData().activityInfos;
        ActivityInfo info = (ActivityInfo) infos.get(new Long(activityInstanceId));
        if (info == null) {
            info = new ActivityInfo();
            infos.put(new Long(activityInstanceId), info);
        }
        return info;
    }

    public void setActivityInfo(long activityInstanceId, ActivityInfo activityInfo) {
        privateData().activityInfos.put(new Long(activityInstanceId), activityInfo);
    }

    /** The instance's private data, decoded on first use; updateForEnactment stores it again. */
    private ProcessInstancePD privateData() {
        if (pipd == null) {
            try {
                if (pis.attachments != null && pis.attachments.length > 0)
                    pipd = ProcessInstancePD.convertProcessInstancePDFromByteArray(pis.attachments);
            } catch (ServerOperationFailed sof) {
                dLog.prn(0, "private data of process instance " + twfElementId + " unreadable: " + sof);
            }
            if (pipd == null)
                pipd = new ProcessInstancePD();
            if (pipd.activityInfos == null)
                pipd.activityInfos = new Hashtable();
        }
        return pipd;
    }

    public void setProcessState(int state) {
        pis.state = state;
    }

    public void setClosedTime(long closedTime) {
        pis.closedTime = closedTime;
    }

    /**
     * Writes the instance to the database with a new sequence id, and queues the sequence
     * notification that tells the clients so.
     */
    public void updateForEnactment() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            if (pipd != null)
                pis.attachments = ProcessInstancePD.convertProcessInstancePDToByteArray(pipd);
            pis.sequenceId++;
            dbs.updateProcessInstance(pis);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10071, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        SQNotificationData sq = new SQNotificationData();
        sq.eventType = NotificationTypeEnum.Modify.value();
        sq.eventClass = NotificationClassEnum.Any.value();
        sq.objectType = NotificationClassEnum.ProcessInstance.value();
        sq.procDefId = pis.processDefinitionId;
        sq.procInstId = twfElementId;
        sq.sequenceId = pis.sequenceId;
        sqNotificationsToPost.addElement(sq);
    }

    // ---- data -------------------------------------------------------------------------------

    public byte[] getDataSetValue() {
        return pis.dataSet == null ? new byte[0] : pis.dataSet.value;
    }

    public void setDataSetValue(byte[] value) {
        if (pis.dataSet == null) {
            pis.dataSet = new DataSetInstanceStruct();
            pis.dataSet.instanceId = twfElementId;
        }
        pis.dataSet.value = value;
    }

    /** @return the values of the named data items; an unknown name fails with 10075 */
    public NameValueStruct[] getProcessDataSetElements(String[] names) throws ServerOperationFailed {
        NameValueSet nvs = NameValueSet.convertFromByteArray(getDataSetValue());
        NameValueStruct[] result = new NameValueStruct[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = nvs.get(names[i]);
            if (result[i] == null)
                throw new ServerOperationFailed(10075, names[i]);
        }
        return result;
    }

    public NameValueStruct[] getProcessDataSetElements(String[] names, String clientContext)
            throws ServerOperationFailed {
        return getProcessDataSetElements(names);
    }

    public AVLElement[] getAllProcessDataSetElements(String clientContext) throws ServerOperationFailed {
        NameValueStruct[] all = NameValueSet.convertFromByteArray(getDataSetValue()).getAll();
        AVLElement[] result = new AVLElement[all.length];
        for (int i = 0; i < all.length; i++) {
            result[i] = new AVLElement();
            result[i].name = all[i].name;
            result[i].ve = all[i].ve;
        }
        return result;
    }

    /** Sets the values of existing data items and stores the data set. */
    public void setProcessDataSetElements(NameValueStruct[] values, String clientContext)
            throws ServerOperationFailed {
        NameValueSet nvs = NameValueSet.convertFromByteArray(getDataSetValue());
        for (int i = 0; i < values.length; i++)
            nvs.modify(values[i].name, values[i].ve.value);
        setDataSetValue(NameValueSet.convertToByteArray(nvs));
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.updateBAFDataSetValue(DbObjectTypeEnum.ProcessDataSet, twfElementId, getDataSetValue());
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10064, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /**
     * Maps data item values along a data mapping. Parent to child: the value of each mapping
     * element's source item goes to its target item; child to parent: the value of the target
     * item goes back to the source item. The type is the receiving item's, from its definition.
     */
    public NameValueStruct[] resolveDataMapping(DataMapping dataMapping, DataSetDefinitionStruct sourceDefinition,
            NameValueStruct[] sourceValues, DataSetDefinitionStruct targetDefinition, boolean parentToChild)
            throws ServerOperationFailed {
        Vector mapped = new Vector();
        Vector elements = dataMapping.getDataMappingElements();
        for (int i = 0; i < elements.size(); i++) {
            DataMappingElement dme = (DataMappingElement) elements.elementAt(i);
            String from = parentToChild ? dme.sourceDataSetElementName : dme.targetDataSetElementName;
            String to = parentToChild ? dme.targetDataSetElementName : dme.sourceDataSetElementName;
            NameValueStruct value = null;
            for (int j = 0; sourceValues != null && j < sourceValues.length; j++) {
                if (sourceValues[j] != null && from.equals(sourceValues[j].name))
                    value = sourceValues[j];
            }
            DataSetDefinitionElementStruct toDef = null;
            for (int j = 0; targetDefinition != null && targetDefinition.elements != null
                    && j < targetDefinition.elements.length; j++) {
                if (to.equals(targetDefinition.elements[j].name))
                    toDef = targetDefinition.elements[j];
            }
            if (value == null || toDef == null)
                throw new ServerOperationFailed(10559, from + " -> " + to);
            mapped.addElement(new NameValueStruct(to, value.ve.value, toDef.type));
        }
        NameValueStruct[] result = new NameValueStruct[mapped.size()];
        mapped.copyInto(result);
        return result;
    }

    public NameValueStruct[] getAttachments(String clientContext) {
        return privateData().attachments.getAll();
    }

    /** @return the forms of the activity (the form paths of its definition) */
    public byte[] getFormsForActivityInstance(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        ActivityInstanceStruct ai = activity(activityInstanceId);
        ActivityDefinitionStruct ad = getProcessDefinition().getActivityDefinition(ai.getActivityDefinitionId());
        if (ad == null)
            throw new ServerOperationFailed(10067, Long.toString(twfElementId));
        return ad.formPath == null ? new byte[0] : ad.formPath;
    }

    // ---- what to post -----------------------------------------------------------------------

    public Vector getVmsToPost() {
        Vector v = vmsToPost;
        vmsToPost = new Vector();
        return v;
    }

    // ---- queueing events --------------------------------------------------------------------

    /**
     * Writes the History row of an event for the flow engine (isHandled 0) and queues the event
     * in the enactments to post.
     */
    private TWFEvent queueEvent(String eventType, int eventCode, DbObjectTypeEnum consumerType, long consumerId,
            String responsible, byte[] eventData) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            TWFEvent evt = new TWFEvent();
            evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);
            evt.eventType = eventType;
            evt.eventCode = eventCode;
            evt.eventData = eventData;
            evt.timeStamp = System.currentTimeMillis();
            evt.responsible = responsible;
            evt.isHandled = UNHANDLED;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = twfElementId;
            evt.consumerType = consumerType;
            evt.consumerId = consumerId;
            evt.processInstanceId = twfElementId;
            dbs.createHistory(evt.getDBObj());
            enactmentsToPost.addElement(evt);
            return evt;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10010, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private TWFEvent queueProcessEvent(String eventType, int eventCode, String clientContext)
            throws ServerOperationFailed {
        return queueEvent(eventType, eventCode, WFElement.METATYPE_PROCESS, twfElementId, user(clientContext),
                WFElement.DEFAULT_BINARY_DATA);
    }

    private TWFEvent queueActivityEvent(String eventType, int eventCode, long activityInstanceId,
            String clientContext) throws ServerOperationFailed {
        return queueEvent(eventType, eventCode, WFElement.METATYPE_ACTIVITY, activityInstanceId,
                user(clientContext), WFElement.DEFAULT_BINARY_DATA);
    }

    /** @return the user of the client context, "__process" for the server itself */
    private static String user(String clientContext) {
        String user = ActiveUsers.getClientLoginNameFromContext(clientContext);
        return user == null ? "__process" : user;
    }

    private ActivityInstanceStruct activity(long activityInstanceId) throws ServerOperationFailed {
        ActivityInstanceStruct ai = getActivityInstance(activityInstanceId);
        if (ai == null)
            throw new ServerOperationFailed(10215, Long.toString(activityInstanceId));
        return ai;
    }

    private void assertState(int state, int errorCode) throws ServerOperationFailed {
        if (pis.state != state)
            throw new ServerOperationFailed(errorCode, Long.toString(twfElementId));
    }

    /** @return the work item, which must belong to this instance (else 10439) */
    private WorkItemStruct workItem(long workItemId) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            WorkItemStruct wi = dbs.getWorkItemWIId(workItemId);
            if (wi == null || wi.processInstanceId != twfElementId)
                throw new ServerOperationFailed(10439, Long.toString(twfElementId));
            return wi;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10439, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /**
     * @return the work item, whose activity must be active (state 3): its events reach the
     *         activity only then (else errorCode)
     */
    private WorkItemStruct workItemOfActiveActivity(long workItemId, int errorCode) throws ServerOperationFailed {
        WorkItemStruct wi = workItem(workItemId);
        ActivityInstanceStruct ai = activity(wi.activityInstanceId);
        if (ai.getState() != 3)
            throw new ServerOperationFailed(errorCode, ai.getActivityLabel());
        return wi;
    }

    // ---- run control ------------------------------------------------------------------------

    /** Queues "__Start" to the instance; it must be created and not started (else 10011). */
    public void start(String clientContext) throws ServerOperationFailed {
        assertState(ProcessType.CREATED, 10011);
        queueProcessEvent("__Start", HistoryEventCodeEnum.Start.value(), clientContext);
    }

    /** Queues "__Abort" to the instance; a closed or aborted one fails with 10077. */
    public void abort(String clientContext) throws ServerOperationFailed {
        if (pis.state == ProcessInstanceStatesEnum.PisClosed.value() || pis.state == ProcessType.ABORTED)
            throw new ServerOperationFailed(10077, Long.toString(twfElementId));
        queueProcessEvent("__Abort", 0, clientContext);
    }

    /** Queues "__Suspend" to the instance; it must be running (else 10064). */
    public void suspend(String clientContext) throws ServerOperationFailed {
        assertState(ProcessInstanceStatesEnum.PisRunning.value(), 10064);
        queueProcessEvent("__Suspend", 0, clientContext);
    }

    /** Queues "__Resume" to the instance; it must be suspended (else 10036). */
    public void resume(String clientContext) throws ServerOperationFailed {
        assertState(ProcessInstanceStatesEnum.PisSuspend.value(), 10036);
        queueProcessEvent("__Resume", 0, clientContext);
    }

    /** Queues the change's event ("__EditActivate" or "__EditDeActivate") to its activity instance. */
    public void activateDeactivateNode(ActDeactStateStruct actDeact, String clientContext)
            throws ServerOperationFailed {
        activity(actDeact.actInstId);
        queueActivityEvent(actDeact.eventType, actDeact.state, actDeact.actInstId, clientContext);
    }

    public void activateActivityInstance(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        activity(activityInstanceId);
        queueActivityEvent("__EditActivate", HistoryEventCodeEnum.Activate.value(), activityInstanceId,
                clientContext);
    }

    public void deactivateActivityInstance(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        activity(activityInstanceId);
        queueActivityEvent("__EditDeActivate", HistoryEventCodeEnum.Activate.value(), activityInstanceId,
                clientContext);
    }

    public void resetActivityInstance(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        activity(activityInstanceId);
        queueActivityEvent("__EditReset", 0, activityInstanceId, clientContext);
    }

    // ---- work items -------------------------------------------------------------------------

    /**
     * Queues "__Accept:wi" to the work item's activity. The instance must be running (10551) and
     * the activity active (10558); an accepted item, or a declined one while another is
     * accepted, fails with 10541, an inactive one with 10558.
     */
    public void acceptWorkItem(long workItemId, String clientContext) throws ServerOperationFailed {
        assertState(ProcessInstanceStatesEnum.PisRunning.value(), 10551);
        WorkItemStruct wi = workItemOfActiveActivity(workItemId, 10558);
        if (wi.state == WorkItemStatesEnum.Accepted.value())
            throw new ServerOperationFailed(10541, "already accepted");
        if (wi.state == WorkItemStatesEnum.Inactive.value())
            throw new ServerOperationFailed(10558, "currently inactive");
        if (wi.state == WorkItemStatesEnum.Declined.value()) {
            DbServiceSR dbs = LookupService.getDbService();
            try {
                WorkItemStruct[] siblings = dbs.getActivityWorkItems(wi.activityInstanceId);
                for (int i = 0; i < siblings.length; i++) {
                    if (siblings[i].state == WorkItemStatesEnum.Accepted.value())
                        throw new ServerOperationFailed(10541, "already accepted");
                }
            } catch (DbOperationFailed dof) {
                throw new ServerOperationFailed(10439, dof, Long.toString(twfElementId));
            } finally {
                LookupService.releaseConnectionLogErrors(dbs);
            }
        }
        queueActivityEvent("__Accept:" + workItemId, 0, wi.activityInstanceId, clientContext);
    }

    /**
     * Queues "__Decline:wi" to the work item's activity. The instance must be running (10551) and
     * the activity active (10558); a declined item fails with 10542, an inactive one with 10558.
     */
    public void declineWorkItem(long workItemId, String clientContext) throws ServerOperationFailed {
        assertState(ProcessInstanceStatesEnum.PisRunning.value(), 10551);
        WorkItemStruct wi = workItemOfActiveActivity(workItemId, 10558);
        if (wi.state == WorkItemStatesEnum.Declined.value())
            throw new ServerOperationFailed(10542, Long.toString(workItemId));
        if (wi.state == WorkItemStatesEnum.Inactive.value())
            throw new ServerOperationFailed(10558, "currently inactive");
        queueActivityEvent("__Decline:" + workItemId, 0, wi.activityInstanceId, clientContext);
    }

    /**
     * Completes a work item with the choice of one of its activity's outgoing arrows: queues
     * "label:wi" to the activity. The instance and the activity must be running (10551); the
     * arrow must leave the activity (10089); a declined item fails with 10542, an inactive or
     * suspended one with 10558.
     */
    public void makeChoice(long workItemId, long arrowInstanceId, String clientContext, long duration)
            throws ServerOperationFailed {
        assertState(ProcessInstanceStatesEnum.PisRunning.value(), 10551);
        WorkItemStruct wi = workItemOfActiveActivity(workItemId, 10551);
        if (wi.state == WorkItemStatesEnum.Declined.value())
            throw new ServerOperationFailed(10542, Long.toString(workItemId));
        if (wi.state == WorkItemStatesEnum.Inactive.value() || wi.state == WorkItemStatesEnum.Suspended.value())
            throw new ServerOperationFailed(10558, WorkItemStatesEnum.from_int(wi.state).toString());
        ArrowInstanceStruct[] oblgs = getObligations(wi.activityInstanceId);
        ArrowInstanceStruct arrow = null;
        for (int i = 0; i < oblgs.length; i++) {
            if (oblgs[i].arrowInstanceId == arrowInstanceId)
                arrow = oblgs[i];
        }
        if (arrow == null) {
            ServerOperationFailed sof = new ServerOperationFailed(10089, Long.toString(arrowInstanceId));
            sof.setParam(1, wi.activityInstanceId);
            throw sof;
        }
        String responsible = ActiveUsers.getClientLoginNameFromContext(clientContext);
        queueEvent(arrow.label + ":" + workItemId, HistoryEventCodeEnum.MakeChoice.value(),
                WFElement.METATYPE_ACTIVITY, wi.activityInstanceId,
                responsible == null ? wi.responsible : responsible, WFElement.DEFAULT_BINARY_DATA);
    }

    /**
     * makeChoice for a connector or trigger (the user of clientContext, such as "iflowTrigger",
     * is the responsible); the work item must belong to the activity instance (else 10439).
     */
    public void connectormakeChoice(long workItemId, long activityInstanceId, long arrowInstanceId,
            String clientContext) throws ServerOperationFailed {
        if (workItem(workItemId).activityInstanceId != activityInstanceId)
            throw new ServerOperationFailed(10439, Long.toString(twfElementId));
        makeChoice(workItemId, arrowInstanceId, clientContext, 0);
    }

    /** Queues "__Suspend:wi"; the activity must be active (10069), the item active, read or accepted (10541). */
    public void suspendWorkItem(long workItemId, String clientContext) throws ServerOperationFailed {
        WorkItemStruct wi = workItemOfActiveActivity(workItemId, 10069);
        if (wi.state != WorkItemStatesEnum.Active.value() && wi.state != WorkItemStatesEnum.Read.value()
                && wi.state != WorkItemStatesEnum.Accepted.value())
            throw new ServerOperationFailed(10541, " state : " + WorkItemStatesEnum.from_int(wi.state));
        queueActivityEvent("__Suspend:" + workItemId, 0, wi.activityInstanceId, clientContext);
    }

    /** Queues "__Resume:wi"; the activity must be active and the item suspended (else 10554). */
    public void resumeWorkItem(long workItemId, String clientContext) throws ServerOperationFailed {
        WorkItemStruct wi = workItemOfActiveActivity(workItemId, 10554);
        if (wi.state != WorkItemStatesEnum.Suspended.value())
            throw new ServerOperationFailed(10554, " workItemId : " + workItemId);
        queueActivityEvent("__Resume:" + workItemId, 0, wi.activityInstanceId, clientContext);
    }

    /** Queues "__Read:wi"; the activity and the item must be active (else 10558). */
    public void markWorkItemRead(long workItemId, String clientContext) throws ServerOperationFailed {
        WorkItemStruct wi = workItemOfActiveActivity(workItemId, 10558);
        if (wi.state != WorkItemStatesEnum.Active.value())
            throw new ServerOperationFailed(10558, "state not active");
        queueActivityEvent("__Read:" + workItemId, 0, wi.activityInstanceId, clientContext);
    }

    /** Sets the priority of the work item and notifies its change. */
    public void setWorkItemPriority(long workItemId, int priority, String clientContext)
            throws ServerOperationFailed {
        WorkItemStruct wi = workItem(workItemId);
        wi.priority = priority;
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.updateWorkItem(wi);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10499, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        notificationsToPost.addElement(workItemNotification(wi, NotificationTypeEnum.Modify.value()));
    }

    /** Queues "__Reassign:u1,u2,.." to the activity, which must be running (else 10549). */
    public void reassign(long activityInstanceId, String[] newAssignees, String clientContext)
            throws ServerOperationFailed {
        ActivityInstanceStruct ai = activity(activityInstanceId);
        if (ai.getState() != 3)
            throw new ServerOperationFailed(10506, Long.toString(twfElementId));
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < newAssignees.length; i++) {
            if (i > 0)
                list.append(',');
            list.append(newAssignees[i]);
        }
        queueActivityEvent("__Reassign:" + list, 0, activityInstanceId, clientContext);
    }

    /**
     * Queues "__Complete:option" with the returned data (serialized Properties) to the activity
     * that waits for the sub-process.
     */
    public void subProcessCompleted(long activityInstanceId, String processingOption, Properties data,
            String clientContext) throws ServerOperationFailed {
        activity(activityInstanceId);
        byte[] bytes;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data == null ? new Properties() : data);
            oos.close();
            bytes = bos.toByteArray();
        } catch (Exception e) {
            throw new ServerOperationFailed(10068, e);
        }
        queueEvent("__Complete:" + processingOption, 0, WFElement.METATYPE_ACTIVITY, activityInstanceId,
                user(clientContext), bytes);
    }

    /** Deletes the work items of all activities of the instance, and notifies their deletion. */
    public void deleteProcessWorkItems() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            for (int i = 0; pis.activities != null && i < pis.activities.length; i++) {
                long aiId = pis.activities[i].getActivityInstanceId();
                WorkItemStruct[] wis = dbs.getActivityWorkItems(aiId);
                if (wis == null || wis.length == 0)
                    continue;
                dbs.deleteActivityWorkItems(aiId);
                for (int j = 0; j < wis.length; j++)
                    notificationsToPost.addElement(workItemNotification(wis[j], NotificationTypeEnum.Delete.value()));
            }
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10517, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private NotificationInfo workItemNotification(WorkItemStruct wi, int eventType) {
        WINotificationData nd = new WINotificationData();
        nd.eventType = eventType;
        nd.eventClass = NotificationClassEnum.WorkItem.value();
        nd.activityInstanceId = wi.activityInstanceId;
        nd.processInstanceId = twfElementId;
        nd.workItemId = wi.workItemId;
        nd.activityLabel = wi.label;
        nd.processInstanceLabel = pis.label;
        nd.processInstanceTitle = pis.title;
        nd.timeStamp = System.currentTimeMillis();
        nd.responsible = wi.responsible;
        nd.workItemState = wi.state;
        nd.priority = wi.priority;
        nd.templateIdentifier = wi.templateIdentifier;
        nd.processDefinitionLabel = wi.processDefinitionLabel;
        NotificationInfo ni = new NotificationInfo();
        ni.data = nd;
        return ni;
    }

    // ---- reads ------------------------------------------------------------------------------

    /**
     * @return an iterator over the History rows of the instance, by historyId, with the columns
     *         historyId, eventType, eventCode, createdTime, responsible, producerType, producerId,
     *         consumerType, consumerId, isHandled
     */
    public ElementIteratorSR getHistory(String clientContext) throws ServerOperationFailed {
        CriteriaStruct[] select = { new CriteriaStruct("processInstanceId", "=", Long.toString(twfElementId)) };
        String[] project = { "historyId", "eventType", "eventCode", "createdTime", "responsible",
                "producerType", "producerId", "consumerType", "consumerId", "isHandled" };
        OrderByStruct[] orderBy = { new OrderByStruct("historyId", true) };
        return LookupService.getElementIterator("History", select, project, orderBy, null);
    }

    /** @return the History rows of the instance whose event is not handled yet (isHandled 0 or 6) */
    public HistoryStruct[] getOutStandingEvents(String clientContext) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            HistoryStruct[] all = dbs.getProcessHistory(twfElementId);
            Vector v = new Vector();
            for (int i = 0; all != null && i < all.length; i++) {
                if (all[i].isHandled == UNHANDLED || all[i].isHandled == UNHANDLED_RECOVERED)
                    v.addElement(all[i]);
            }
            HistoryStruct[] result = new HistoryStruct[v.size()];
            v.copyInto(result);
            return result;
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10435, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    public ArrowInstanceStruct[] getChoiceArrowInstances(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        activity(activityInstanceId);
        return getObligations(activityInstanceId);
    }

    public ActivityInstanceStruct getActivity(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        return activity(activityInstanceId);
    }

    /** Deletes the instance with its work items, history and timer instances. */
    public void remove() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.deleteProcessInstance(twfElementId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10064, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /** @return the status of every timer of the instance, its own and its activities' */
    public TimerStatusAtt[] getProcessTimers(String clientContext) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            ProcessInstanceStruct stored = dbs.getProcessInstanceStruct(twfElementId);
            return timerStatus(stored == null ? null : stored.timers);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(18003, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    public TimerStatusAtt[] getActivityTimers(long activityInstanceId, String clientContext)
            throws ServerOperationFailed {
        activity(activityInstanceId);
        DbServiceSR dbs = LookupService.getDbService();
        try {
            return timerStatus(dbs.getTimerInstanceForActInst(activityInstanceId));
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(18003, dof, Long.toString(activityInstanceId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private static TimerStatusAtt[] timerStatus(TimerInstanceStruct[] timers) {
        TimerStatusAtt[] result = new TimerStatusAtt[timers == null ? 0 : timers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new TimerStatusAtt();
            result[i].timerInstanceId = timers[i].timerInstanceId;
            result[i].timerDefinitionId = timers[i].timerDefinitionId;
            result[i].activityInstanceId = timers[i].producerType == WFElement.METATYPE_ACTIVITY
                    ? timers[i].producerId : -1;
            result[i].dueTime = timers[i].realTimeInMillis;
            result[i].isHandled = timers[i].isHandled;
        }
        return result;
    }

    /**
     * Starts an instance of the plan as a sub-process of the user's work item of the activity: the
     * items mapped as input go into it, the activity waits for it ("__SubProcessEvent": the user's
     * work item waits, the others are deleted), and when it closes the items mapped as output come
     * back (ActivityInfo.dataMap). The instance must be running (10551), the activity active
     * (10516), and the user must hold a work item of it (10512).
     *
     * @return the id of the sub-process instance
     */
    public long subProcessWorkItem(long subProcessDefinitionId, long activityInstanceId, MapElement[] dataMap,
            String clientContext) throws ServerOperationFailed {
        assertState(ProcessInstanceStatesEnum.PisRunning.value(), 10551);
        if (activity(activityInstanceId).getState() != 3)
            throw new ServerOperationFailed(10516, Long.toString(activityInstanceId));
        String user = user(clientContext);
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.getWorkItem(activityInstanceId, user);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10512, dof, user);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        DataMapping in = new DataMapping();
        DataMapping out = new DataMapping();
        Vector names = new Vector();
        for (int i = 0; dataMap != null && i < dataMap.length; i++) {
            DataMappingElement dme = new DataMappingElement();
            dme.sourceDataSetElementName = dataMap[i].parentItem;
            dme.targetDataSetElementName = dataMap[i].childItem;
            dme.fromTarget = dataMap[i].isOutput;
            if (dataMap[i].isInput) {
                in.getDataMappingElements().addElement(dme);
                names.addElement(dme.sourceDataSetElementName);
            }
            if (dataMap[i].isOutput)
                out.getDataMappingElements().addElement(dme);
        }
        String[] inNames = new String[names.size()];
        names.copyInto(inNames);
        ProcessDefinitionER subProcDef = LookupService.getProcessDefinition(subProcessDefinitionId);
        NameValueStruct[] values = resolveDataMapping(in, getProcessDefinition().getProcessDataSetDefinition(),
                getProcessDataSetElements(inNames), subProcDef.getProcessDataSetDefinition(), true);
        ValueElement parentId = new ValueElement();
        parentId.value = Long.toString(twfElementId);
        parentId.type = 4;
        ProcessInstanceER subProcInst = subProcDef.startNewProcessWithData(new ProcessInstanceAVLElement[] {
                new ProcessInstanceAVLElement(ProcessInstanceFieldsEnum.ParentId, parentId) }, values, null, clientContext);
        getActivityInfo(activityInstanceId).dataMap = out;
        setActivitySubProcId(activityInstanceId, subProcInst.getTWFElementId());
        updateForEnactment();
        // The activity's event goes first, so that it waits before the sub-process can close.
        queueActivityEvent("__SubProcessEvent", HistoryEventCodeEnum.CreateSubProcess.value(), activityInstanceId,
                clientContext);
        // the sub-process's start event stands with its plan's events
        enactmentsToPost.addAll(subProcDef.getEnactmentsToPost());
        enactmentsToPost.addAll(subProcInst.getEnactmentsToPost());
        notificationsToPost.addAll(subProcDef.getNotificationsToPost());
        notificationsToPost.addAll(subProcInst.getNotificationsToPost());
        sqNotificationsToPost.addAll(subProcInst.getSQNotificationsToPost());
        return subProcInst.getTWFElementId();
    }

    /**
     * Records the time the user of the client context worked on the activity: a History row
     * "__WorkTime:duration" (handled: the flow engine does not see it), and an analytics event
     * when an analytics server is set. A negative duration fails with 21007.
     */
    public void recordWorkTime(long activityInstanceId, String clientContext, long duration)
            throws ServerOperationFailed {
        ActivityInstanceStruct ai = activity(activityInstanceId);
        if (duration < 0)
            throw new ServerOperationFailed(21007, Long.toString(duration));
        DbServiceSR dbs = LookupService.getDbService();
        try {
            TWFEvent evt = new TWFEvent();
            evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);
            evt.eventType = "__WorkTime:" + duration;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = System.currentTimeMillis();
            evt.responsible = user(clientContext);
            evt.isHandled = 1;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = twfElementId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = activityInstanceId;
            evt.processInstanceId = twfElementId;
            dbs.createHistory(evt.getDBObj());
            if (SystemEnvironment.vAnalyticsServerName != null
                    && SystemEnvironment.vAnalyticsServerName.trim().length() > 0)
                vmsToPost.addElement(SrvrUtils.createVMEvent(evt, SrvrUtils.getExposedFields(
                        getProcessDefinition().getProcessDataSetDefinition(), getAllProcessDataSetElements(null)),
                        pis.processDefinitionId, ai.getActivityDefinitionId(), ai.getTypeId()));
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(21001, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /**
     * Gives each running activity of the instance whose plan activity has a role (that role, if
     * one is named) the role's present members as its assignees (the owners when it has none):
     * queues "__Reassign:.." where they differ from the responsibles of its work items. With
     * ignoreActivityWithRoleScript, an activity whose assignees come from a role script or Java
     * action is left as it is.
     * @return &lt;Process id=".."&gt; with one &lt;Activity id label&gt; element per activity looked
     *         at, with the attribute assignees (the new ones), unchanged="true" or ignored
     */
    public String refreshWIforProcess(String role, boolean ignoreActivityWithRoleScript, String clientContext)
            throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            Document doc = DOMUtils.createDocument("Process");
            doc.getDocumentElement().setAttribute("id", Long.toString(twfElementId));
            Hashtable allowed = LookupService.getDirectoryService().getAllowedUsersList();
            for (int i = 0; pis.activities != null && i < pis.activities.length; i++) {
                ActivityInstanceStruct ai = pis.activities[i];
                ActivityDefinitionStruct ad = getProcessDefinition().getActivityDefinition(ai.getActivityDefinitionId());
                if (ai.getState() != 3 || ad == null || !ActivityFlags.hasValidRole(ai.getFlags())
                        || (role != null && !role.equalsIgnoreCase(ad.role)))
                    continue;
                Element e = DOMUtils.createChildElement(doc, doc.getDocumentElement(), "Activity");
                e.setAttribute("id", Long.toString(ai.getActivityInstanceId()));
                e.setAttribute("label", ai.getActivityLabel());
                if (ignoreActivityWithRoleScript
                        && (ActivityFlags.hasRoleScript(ai.getFlags()) || ActivityFlags.hasRoleJAction(ai.getFlags()))) {
                    e.setAttribute("ignored", "role script");
                    continue;
                }
                Vector members = new Vector();
                String[] names = getMembers(ad.role);
                for (int j = 0; j < names.length; j++) {
                    if (names[j].startsWith("@") || allowed == null || allowed.get(names[j].toLowerCase()) != null)
                        members.addElement(names[j]);
                }
                String[] assignees = new String[members.size()];
                members.copyInto(assignees);
                if (assignees.length == 0)
                    assignees = getOwners();
                String[] now = dbs.getActivityResponsibles(ai.getActivityInstanceId());
                if (sameNames(assignees, now)) {
                    e.setAttribute("unchanged", "true");
                    continue;
                }
                reassign(ai.getActivityInstanceId(), assignees, clientContext);
                e.setAttribute("assignees", String.join(",", assignees));
            }
            return DOMUtils.convertDomToString(doc);
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10506, e, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private static boolean sameNames(String[] a, String[] b) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (!contains(b, a[i]))
                return false;
        }
        return true;
    }

    /**
     * The admin's reassignment: currentAssignee, who must be a responsible of one of the running
     * activity's work items (else 10041), is replaced by newAssignee ("__Reassign:.." queued to
     * the activity). With changeOwner, newAssignee also takes currentAssignee's place among the
     * instance's owners (or joins them).
     */
    public void reassign(String clientContext, long activityInstanceId, String newAssignee, String currentAssignee,
            boolean changeOwner) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        String[] now;
        try {
            now = dbs.getActivityResponsibles(activityInstanceId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10439, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        if (!contains(now, currentAssignee))
            throw new ServerOperationFailed(10041, currentAssignee);
        Vector assignees = new Vector();
        for (int i = 0; i < now.length; i++) {
            String name = now[i].equalsIgnoreCase(currentAssignee) ? newAssignee : now[i];
            if (!assignees.contains(name))
                assignees.addElement(name);
        }
        String[] newSet = new String[assignees.size()];
        assignees.copyInto(newSet);
        reassign(activityInstanceId, newSet, clientContext);
        if (changeOwner) {
            String[] owners = getOwners();
            Vector v = new Vector();
            for (int i = 0; i < owners.length; i++)
                v.addElement(owners[i].equalsIgnoreCase(currentAssignee) ? newAssignee : owners[i]);
            if (!contains(owners, currentAssignee) && !contains(owners, newAssignee))
                v.addElement(newAssignee);
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < v.size(); i++)
                list.append(i == 0 ? "" : ",").append(v.elementAt(i));
            pis.owners = list.toString();
            updateForEnactment();
        }
    }

    // ---- structural edit: the client that edits an instance holds its lock (ElementLock) until it
    // commits or cancels, or logs out; the instance's private plan is locked with it -------------

    /** Releases the edit lock of the instance, whoever holds it. */
    public void unlockForEnactment() throws ServerOperationFailed {
        unlock(DbObjectTypeEnum.ProcessInstance, twfElementId);
    }

    /**
     * Locks the instance for the caller (again, if the caller holds it already), and with
     * editProcess its plan when that is private. A closed or aborted instance cannot be edited
     * (18070); one that another client edits fails with 10217.
     * @return the instance's sequence id
     */
    public int edit(String clientContext, boolean editProcess) throws ServerOperationFailed {
        if (pis.state == ProcessInstanceStatesEnum.PisClosed.value() || pis.state == ProcessType.ABORTED)
            throw new ServerOperationFailed(18070, Long.toString(twfElementId));
        lock(DbObjectTypeEnum.ProcessInstance, twfElementId, clientContext);
        if (editProcess && getProcessDefinition().getAllDetails().state == ProcessDefinitionStatesEnum.Private.value())
            lock(DbObjectTypeEnum.ProcessDefinition, pis.processDefinitionId, clientContext);
        return pis.sequenceId;
    }

    /**
     * Stores the caller's edit (see apply) and releases its locks; an instance the caller does
     * not edit fails with 18313.
     */
    public ProcessInstanceStruct commit(ProcessEditStruct edit, String clientContext) throws ServerOperationFailed {
        if (lockOwner(DbObjectTypeEnum.ProcessInstance, twfElementId) != ActiveUsers.getClientIdFromContext(clientContext))
            throw new ServerOperationFailed(18313, Long.toString(twfElementId));
        return apply(edit, clientContext);
    }

    /**
     * Stores an edit made on another instance and replayed on this one, or the move of this
     * instance to another plan (see apply); an instance another client edits fails with 10217.
     */
    public ProcessInstanceStruct commitForMulipleEdit(ProcessEditStruct edit, String clientContext)
            throws ServerOperationFailed {
        if (isLockedForEdit(clientContext))
            throw new ServerOperationFailed(10217, Long.toString(twfElementId));
        return apply(edit, clientContext);
    }

    /**
     * Stores an edit of the instance. The plan the edited instance names is stored first: a new
     * private plan (modification state 2) is created; a private plan changed by the edit (state
     * 1) is rewritten; a private plan made by the edit of another instance (replayed here)
     * becomes a draft, as two instances now share it. Then the instance takes the edit's plan,
     * properties, data, activities and arrows: activities it had keep their run-time state, the
     * plan's definitions give their label, type and flags, the work items of activities left out
     * are deleted and their timers retired (isHandled 1), as are the timers the edit deletes and
     * the outstanding events it leaves out of its list of them (historys, when it has one). The
     * caller's locks are released, and the activations and deactivations of the edit queued.
     */
    private ProcessInstanceStruct apply(ProcessEditStruct edit, String clientContext) throws ServerOperationFailed {
        ProcessInstanceStruct edited = edit.procInstStruct;
        if (edited == null || edited.processInstanceId != twfElementId)
            throw new ServerOperationFailed(10007, Long.toString(twfElementId));
        long clientId = ActiveUsers.getClientIdFromContext(clientContext);
        long[] plans = { pis.processDefinitionId, edited.processDefinitionId };
        DbServiceSR dbs = LookupService.getDbService();
        try {
            ProcessDefinitionStruct pds = edit.procDefStruct;
            if (pds != null && pds.processDefinitionId == edited.processDefinitionId) {
                ProcessDefinitionStruct stored = dbs.getProcessDefinition(pds.processDefinitionId);
                int priv = ProcessDefinitionStatesEnum.Private.value();
                if (stored == null && edit.ProcDefModificationState == 2) {
                    pds.state = priv;
                    dbs.createProcessDefinition(pds);
                } else if (stored != null && stored.state == priv && (edit.ProcDefModificationState == 1
                        || edited.processDefinitionId != pis.processDefinitionId)) {
                    if (edit.ProcDefModificationState != 1)
                        pds = stored;
                    pds.state = edit.ProcDefModificationState == 1 ? priv : ProcessDefinitionStatesEnum.Draft.value();
                    pds.sequenceId = stored.sequenceId + 1;
                    dbs.updateProcessDefinition(pds);
                }
                ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcDefAccess, pds.processDefinitionId);
            }
            ProcessDefinitionER plan = LookupService.getProcessDefinition(edited.processDefinitionId);

            ActivityInstanceStruct[] ais = edited.activities == null ? new ActivityInstanceStruct[0] : edited.activities;
            for (int i = 0; i < ais.length; i++) {
                ActivityInstanceStruct had = getActivityInstance(ais[i].getActivityInstanceId());
                ActivityDefinitionStruct ad = plan.getActivityDefinition(ais[i].getActivityDefinitionId());
                if (ad == null)
                    throw new ServerOperationFailed(10215, Long.toString(ais[i].getActivityDefinitionId()));
                if (had != null) {
                    had.setActivityDefinitionId(ad.activityDefinitionId);
                    ais[i] = had;
                }
                ais[i].setProcessInstanceId(twfElementId);
                ais[i].setActivityLabel(ad.label);
                ais[i].setTypeId(ad.activityTypeId);
                ais[i].setFlags(ActivityFlags.flagsOf(ad));
                ais[i].setInTxn(ad.inTxn);
            }
            for (int i = 0; pis.activities != null && i < pis.activities.length; i++) {
                long aiId = pis.activities[i].getActivityInstanceId();
                boolean kept = false;
                for (int j = 0; j < ais.length; j++)
                    kept |= ais[j].getActivityInstanceId() == aiId;
                WorkItemStruct[] wis = kept ? new WorkItemStruct[0] : dbs.getActivityWorkItems(aiId);
                if (wis.length > 0)
                    dbs.deleteActivityWorkItems(aiId);
                for (int j = 0; j < wis.length; j++)
                    notificationsToPost.addElement(workItemNotification(wis[j], NotificationTypeEnum.Delete.value()));
                TimerInstanceStruct[] tis = kept ? new TimerInstanceStruct[0] : dbs.getTimerInstanceForActInst(aiId);
                for (int j = 0; j < tis.length; j++)
                    dbs.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tis[j].timerInstanceId, 1);
            }
            for (int i = 0; edit.deletedTimerInstId != null && i < edit.deletedTimerInstId.length; i++)
                dbs.updatePFisHandled(DbObjectTypeEnum.TimerInstance, edit.deletedTimerInstId[i], 1);
            HistoryStruct[] waiting = edited.historys == null ? new HistoryStruct[0] : getOutStandingEvents(clientContext);
            for (int i = 0; i < waiting.length; i++) {
                boolean kept = false;
                for (int j = 0; j < edited.historys.length; j++)
                    kept |= edited.historys[j].historyId == waiting[i].historyId;
                if (!kept)
                    dbs.updatePFisHandled(DbObjectTypeEnum.History, waiting[i].historyId, 1);
            }
            ArrowInstanceStruct[] arrows = edited.arrows == null ? new ArrowInstanceStruct[0] : edited.arrows;
            for (int i = 0; i < arrows.length; i++)
                arrows[i].processInstanceId = twfElementId;

            pis.processDefinitionId = edited.processDefinitionId;
            pis.activities = ais;
            pis.arrows = arrows;
            pis.label = edited.label;
            pis.title = edited.title;
            pis.description = edited.description;
            pis.priority = edited.priority;
            pis.owners = edited.owners;
            pis.parentProcessURI = edited.parentProcessURI;
            pis.customFields = edited.customFields;
            if (edited.dataSet != null) {
                edited.dataSet.instanceId = twfElementId;
                pis.dataSet = edited.dataSet;
            }
            procDef = plan;
            updateForEnactment();

            if (lockOwner(DbObjectTypeEnum.ProcessInstance, twfElementId) == clientId)
                dbs.deleteElementLock(DbObjectTypeEnum.ProcessInstance, twfElementId);
            for (int i = 0; i < plans.length; i++) {
                if (lockOwner(DbObjectTypeEnum.ProcessDefinition, plans[i]) == clientId)
                    dbs.deleteElementLock(DbObjectTypeEnum.ProcessDefinition, plans[i]);
            }
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10007, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        for (int i = 0; edit.actDeactState != null && i < edit.actDeactState.length; i++) {
            ActDeactStateStruct ads = edit.actDeactState[i];
            activity(ads.actInstId);
            queueActivityEvent(ads.eventType, ads.state, ads.actInstId, clientContext);
        }
        notificationsToPost.addElement(SrvrUtils.notificationOf(pis, NotificationTypeEnum.Modify.value()));
        return pis;
    }

    /** Releases the caller's edit lock, and with cancelProcessDefEdit the caller's lock of the plan. */
    public void cancel(String clientContext, boolean cancelProcessDefEdit) throws ServerOperationFailed {
        long clientId = ActiveUsers.getClientIdFromContext(clientContext);
        if (lockOwner(DbObjectTypeEnum.ProcessInstance, twfElementId) != clientId)
            throw new ServerOperationFailed(18313, Long.toString(twfElementId));
        unlock(DbObjectTypeEnum.ProcessInstance, twfElementId);
        if (cancelProcessDefEdit && lockOwner(DbObjectTypeEnum.ProcessDefinition, pis.processDefinitionId) == clientId)
            unlock(DbObjectTypeEnum.ProcessDefinition, pis.processDefinitionId);
    }

    /** @return whether a client other than the caller (any client for a null context) edits the instance */
    public boolean isLockedForEdit(String clientContext) throws ServerOperationFailed {
        long owner = lockOwner(DbObjectTypeEnum.ProcessInstance, twfElementId);
        return owner != -1 && owner != ActiveUsers.getClientIdFromContext(clientContext);
    }

    /** @return the client holding the edit lock of the element, -1 if none */
    private static long lockOwner(DbObjectTypeEnum type, long id) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            return dbs.getElementLockOwner(type, id);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10032, dof, Long.toString(id));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /** Locks the element for the caller, unless the caller holds it; another client's lock fails with 10217. */
    private static void lock(DbObjectTypeEnum type, long id, String clientContext) throws ServerOperationFailed {
        long clientId = ActiveUsers.getClientIdFromContext(clientContext);
        long owner = lockOwner(type, id);
        if (owner == clientId)
            return;
        if (owner != -1)
            throw new ServerOperationFailed(10217, Long.toString(id));
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.createElementLock(type, id, clientId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10217, dof, Long.toString(id));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private static void unlock(DbObjectTypeEnum type, long id) throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.deleteElementLock(type, id);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10444, dof, Long.toString(id));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    // ---- enactment edit: an edit of the instance's data only, under the instance's lock (table
    // ElementLock), which the script objects commit (with a null context) before they act --------

    /**
     * Locks the instance for the caller (again, if the caller holds it already); a lock of
     * another client fails with 10040.
     * @return the instance's sequence id
     */
    public int editForEnactment(String clientContext) throws ServerOperationFailed {
        long clientId = ActiveUsers.getClientIdFromContext(clientContext);
        long owner = enactmentLockOwner();
        if (owner == clientId)
            return pis.sequenceId;
        if (owner != -1)
            throw new ServerOperationFailed(10040);
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.createElementLock(DbObjectTypeEnum.ProcessInstance, twfElementId, clientId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10040, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        return pis.sequenceId;
    }

    /**
     * When edit.dataSetModified, stores the data set, label and owners of edit.procInstStruct and
     * the attachments of edit with a new sequence id; then releases the lock. The caller must hold
     * the lock (else 10043); the server itself (a null context) commits whoever holds it.
     * @return the instance as stored
     */
    public ProcessInstanceStruct commitEditForEnactment(String clientContext, ProcessEditStruct edit)
            throws ServerOperationFailed {
        assertEnactmentLock(clientContext);
        if (edit.dataSetModified && edit.procInstStruct != null) {
            pis.label = edit.procInstStruct.label;
            pis.owners = edit.procInstStruct.owners;
            if (edit.attachments != null)
                privateData().attachments.nameValues = edit.attachments;
            if (edit.procInstStruct.dataSet != null)
                setDataSetValue(edit.procInstStruct.dataSet.value);
            updateForEnactment();
        }
        unlockEnactment();
        return pis;
    }

    /** Releases the lock; the caller must hold it (else 10043), unless it is the server (null context). */
    public void cancelEditForEnactment(String clientContext) throws ServerOperationFailed {
        assertEnactmentLock(clientContext);
        unlockEnactment();
    }

    private long enactmentLockOwner() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            return dbs.getElementLockOwner(DbObjectTypeEnum.ProcessInstance, twfElementId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10032, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private void assertEnactmentLock(String clientContext) throws ServerOperationFailed {
        if (clientContext != null && enactmentLockOwner() != ActiveUsers.getClientIdFromContext(clientContext))
            throw new ServerOperationFailed(10043);
    }

    private void unlockEnactment() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.deleteElementLock(DbObjectTypeEnum.ProcessInstance, twfElementId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10039, dof, Long.toString(twfElementId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }
}
