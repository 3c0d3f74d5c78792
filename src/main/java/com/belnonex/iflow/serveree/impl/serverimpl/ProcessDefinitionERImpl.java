package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ProcessFlags;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.serveree.impl.cache.CachedObjectTypeEnum;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.impl.metamodel.ProcessType;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A process definition (plan) loaded from the database. It creates the instances of the plan:
 * the instance row with one activity instance (state 0) for each activity and one arrow
 * instance for each arrow, the data set with the plan's initial values, the attachments, and
 * the plan owner as the instance's owner.
 */
public class ProcessDefinitionERImpl extends TWFElement implements ProcessDefinitionER {

    private DebugLog dLog = new DebugLog("ProcessDefinitionERImpl");

    /**
     * Replaced as a whole by commit. The other methods read the current struct.
     */
    private ProcessDefinitionStruct pds;


    public ProcessDefinitionERImpl(ProcessDefinitionStruct pds) {
        this.pds = pds;
        this.twfElementId = pds.processDefinitionId;
    }

    /** @return the object of a plan just stored, with its create notifications to post */
    public static ProcessDefinitionERImpl created(ProcessDefinitionStruct pds) {
        ProcessDefinitionERImpl pd = new ProcessDefinitionERImpl(pds);
        // The Create notifications are only queued on the object; they go out when a caller posts
        // them.
        SrvrUtils.notifyPlan(pds, NotificationTypeEnum.Create.value(), pd.notificationsToPost,
                pd.sqNotificationsToPost);
        return pd;
    }

    // ---- details ----------------------------------------------------------------------------

    public ProcessDefinitionStruct getAllDetails() {
        return pds;
    }

    /**
     * The client context is not used; this is the same struct as getAllDetails().
     */
    public ProcessDefinitionStruct getAllDetails(String clientContext) {
        return pds;
    }

    public ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId) {
        // A missing array gives null, the same as no match.
        for (int i = 0; pds.activityDefinitions != null && i < pds.activityDefinitions.length; i++) {
            if (pds.activityDefinitions[i].activityDefinitionId == activityDefinitionId)
                return pds.activityDefinitions[i];
        }
        return null;
    }

    public ArrowDefinitionStruct getArrowDefinition(long arrowDefinitionId) {
        for (int i = 0; pds.arrowDefinitions != null && i < pds.arrowDefinitions.length; i++) {
            if (pds.arrowDefinitions[i].arrowDefinitionId == arrowDefinitionId)
                return pds.arrowDefinitions[i];
        }
        return null;
    }

    public DataSetDefinitionStruct getProcessDataSetDefinition() {
        return pds.dataset;
    }

    public ActivityTimerDefinitionStruct getActivityTimerDefinition(long activityDefinitionId,
            long timerDefinitionId, String clientContext) throws ServerOperationFailed {
        ActivityDefinitionStruct ad = getActivityDefinition(activityDefinitionId);
        // An unknown activity and an unknown timer both fail with 10454; parameter 1 is the
        // activity id.
        for (int i = 0; ad != null && ad.timerDefinitions != null && i < ad.timerDefinitions.length; i++) {
            if (ad.timerDefinitions[i].timerDefinitionId == timerDefinitionId)
                return ad.timerDefinitions[i];
        }
        ServerOperationFailed sof = new ServerOperationFailed(10454, Long.toString(timerDefinitionId));
        sof.setParam(1, activityDefinitionId);
        throw sof;
    }

    // ---- instances --------------------------------------------------------------------------

    public ProcessInstanceER createProcess(String clientContext) throws ServerOperationFailed {
        // No fields, data or attachments. The initiator is the login name, or null for a context
        // without one. The owner is still the plan owner.
        return newInstance(null, null, null, ActiveUsers.getClientLoginNameFromContext(clientContext));
    }

    public ProcessInstanceER createProcessWithData(ProcessInstanceAVLElement[] fields,
            NameValueStruct[] attachments, NameValueStruct[] dataSet) throws ServerOperationFailed {
        // With no client context, the plan owner is recorded as the initiator.
        return newInstance(fields, attachments, dataSet, pds.owner);
    }

    public ProcessInstanceER startNewProcessWithData(ProcessInstanceAVLElement[] fields, NameValueStruct[] dataSet,
            NameValueStruct[] attachments, String clientContext) throws ServerOperationFailed {
        ProcessInstanceER pi = newInstance(fields, attachments, dataSet,
                ActiveUsers.getClientLoginNameFromContext(clientContext));
        // The instance is started before its events are copied, so the copy includes the start
        // event.
        pi.start(clientContext);
        // The start event is left to post with the plan's, for callers that post only the plan's.
        enactmentsToPost.addAll(pi.getEnactmentsToPost());
        return pi;
    }

    /** Creates and stores an instance of the plan (state 3, not started). */
    ProcessInstanceERImpl newInstance(ProcessInstanceAVLElement[] fields, NameValueStruct[] attachments,
            NameValueStruct[] dataSet, String initiator) throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("newInstance of plan " + pds.processDefinitionId + " for " + initiator);
        // Obsoleted and deleted plans take no new instances. This fails with 10401, the same code
        // as a database failure.
        if (pds.state == ProcessDefinitionStatesEnum.Obsoleted.value()
                || pds.state == ProcessDefinitionStatesEnum.Deleted.value())
            throw new ServerOperationFailed(10401, pds.label);
        DbServiceSR dbs = LookupService.getDbService();
        try {
            ProcessInstanceStruct pis = new ProcessInstanceStruct();
            pis.processInstanceId = dbs.getNextObjectId(DbObjectTypeEnum.ProcessInstance);
            pis.processDefinitionId = pds.processDefinitionId;
            // -1 marks no parent, unless the fields set ParentId.
            pis.parentId = -1;
            pis.createdTime = System.currentTimeMillis();
            pis.flags = ProcessFlags.flagsOf(pds);
            pis.state = ProcessType.CREATED;
            pis.initiator = initiator;
            pis.label = pds.label;
            // Empty strings stand in for a missing title or description.
            pis.title = pds.title == null ? "" : pds.title;
            pis.description = pds.description == null ? "" : pds.description;
            pis.owners = pds.owner;
            pis.parentProcessURI = "";
            // Runs after the defaults, so the given fields override label, title, description,
            // parent and parent URI.
            setFields(pis, fields);

            ActivityDefinitionStruct[] ads = pds.activityDefinitions == null
                    ? new ActivityDefinitionStruct[0] : pds.activityDefinitions;
            ArrowDefinitionStruct[] ards = pds.arrowDefinitions == null
                    ? new ArrowDefinitionStruct[0] : pds.arrowDefinitions;
            // Arrow instances have no id kind of their own: they take theirs from the same block
            // as the activity instances, after them.
            long nextId = ads.length + ards.length == 0 ? 0
                    : dbs.reserveObjectIds(DbObjectTypeEnum.ActivityInstance, ads.length + ards.length);
            // Maps activity definition id to new activity instance id, used to connect the arrows.
            // If an activity definition id appears twice, the later instance wins.
            Hashtable aiIds = new Hashtable();
            pis.activities = new ActivityInstanceStruct[ads.length];
            for (int i = 0; i < ads.length; i++) {
                // Ids go out in definition order. With 3 activities, 2 arrows and a block starting
                // at 700, the activities get 700 to 702 and the arrows 703 to 704.
                pis.activities[i] = newActivityInstance(ads[i], nextId++, pis.processInstanceId);
                aiIds.put(new Long(ads[i].activityDefinitionId), new Long(pis.activities[i].getActivityInstanceId()));
            }
            pis.arrows = new ArrowInstanceStruct[ards.length];
            for (int i = 0; i < ards.length; i++) {
                Long src = (Long) aiIds.get(new Long(ards[i].srcActivityDefinitionId));
                Long target = (Long) aiIds.get(new Long(ards[i].targetActivityDefinitionId));
                // An arrow whose end is not an activity of this plan fails with 10059 before
                // anything is stored.
                if (src == null || target == null)
                    throw new ServerOperationFailed(10059, ards[i].label);
                ArrowInstanceStruct ar = new ArrowInstanceStruct();
                ar.arrowInstanceId = nextId++;
                ar.arrowDefinitionId = ards[i].arrowDefinitionId;
                ar.processInstanceId = pis.processInstanceId;
                ar.srcActivityInstanceId = src.longValue();
                ar.targetActivityInstanceId = target.longValue();
                ar.label = ards[i].label == null ? "" : ards[i].label;
                pis.arrows[i] = ar;
            }
            // A new instance has no timers.
            pis.timers = new TimerInstanceStruct[0];

            NameValueSet nvs = new NameValueSet();
            DataSetDefinitionElementStruct[] elements = pds.dataset == null || pds.dataset.elements == null
                    ? new DataSetDefinitionElementStruct[0] : pds.dataset.elements;
            // Every data item starts with the value, type and attributes of the plan's definition.
            for (int i = 0; i < elements.length; i++)
                nvs.add(elements[i].name, elements[i].value, elements[i].type, elements[i].attribute,
                        elements[i].extendedAttributes);
            // Only the given values are applied, by name, on top of the plan's initial values; the
            // types stay as defined.
            for (int i = 0; dataSet != null && i < dataSet.length; i++)
                nvs.modify(dataSet[i].name, dataSet[i].ve.value);
            pis.dataSet = new DataSetInstanceStruct();
            // The instance's data set is keyed by the instance id.
            pis.dataSet.instanceId = pis.processInstanceId;
            pis.dataSet.value = NameValueSet.convertToByteArray(nvs);

            ProcessInstancePD pipd = new ProcessInstancePD();
            for (int i = 0; attachments != null && i < attachments.length; i++)
                pipd.attachments.add(attachments[i]);
            pis.attachments = ProcessInstancePD.convertProcessInstancePDToByteArray(pipd);
            // New structs are built for the custom fields, so the instance does not hold the
            // plan's own structs.
            pis.customFields = new NameValueStruct[pds.customFields == null ? 0 : pds.customFields.length];
            for (int i = 0; i < pis.customFields.length; i++) {
                NameValueStruct cf = pds.customFields[i];
                pis.customFields[i] = new NameValueStruct(cf.name, cf.ve.value, cf.ve.type);
                pis.customFields[i].attribute = cf.attribute;
            }

            // The whole instance, with its activities, arrows and data, is stored in one call.
            dbs.createProcessInstance(pis);

            // The notification is only queued; it is posted with the rest of the element's
            // notifications.
            notificationsToPost.addElement(SrvrUtils.notificationOf(pis, NotificationTypeEnum.Create.value()));
            // The returned instance is stored but not started.
            return new ProcessInstanceERImpl(pis);
        } catch (DbOperationFailed dof) {
            ServerOperationFailed sof = new ServerOperationFailed(10401, dof, pds.label);
            dLog.prn(0, "newInstance: " + sof);
            throw sof;
        } finally {
            // The connection is released on every path.
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private static void setFields(ProcessInstanceStruct pis, ProcessInstanceAVLElement[] fields)
            throws ServerOperationFailed {
        for (int i = 0; fields != null && i < fields.length; i++) {
            ProcessInstanceFieldsEnum f = fields[i].fieldId;
            String v = fields[i].ve.value;
            // A non-numeric priority or parent id fails with 10208, naming the value. Other field
            // ids are ignored.
            try {
                if (f == ProcessInstanceFieldsEnum.PifPriority)
                    pis.priority = Integer.parseInt(v.trim());
                else if (f == ProcessInstanceFieldsEnum.PifLabel)
                    pis.label = v;
                else if (f == ProcessInstanceFieldsEnum.PifTitle)
                    pis.title = v;
                else if (f == ProcessInstanceFieldsEnum.PifDescription)
                    pis.description = v;
                else if (f == ProcessInstanceFieldsEnum.ParentId)
                    pis.parentId = Long.parseLong(v.trim());
                else if (f == ProcessInstanceFieldsEnum.PifParentProcessURI)
                    pis.parentProcessURI = v;
            } catch (NumberFormatException e) {
                throw new ServerOperationFailed(10208, e, v);
            }
        }
    }

    private static ActivityInstanceStruct newActivityInstance(ActivityDefinitionStruct ad, long id,
            long processInstanceId) {
        ActivityInstanceStruct ai = new ActivityInstanceStruct();
        ai.setActivityInstanceId(id);
        ai.setActivityDefinitionId(ad.activityDefinitionId);
        ai.setProcessInstanceId(processInstanceId);
        ai.setActivityLabel(ad.label);
        ai.setTypeId(ad.activityTypeId);
        // Every activity instance starts in state 0. -1 marks no sub-process and no due date.
        // Empty arrays are used rather than null.
        ai.setState(0);
        ai.setFlags(ActivityFlags.flagsOf(ad));
        ai.setInTxn(ad.inTxn);
        ai.setSubProcessInstanceId(-1);
        ai.setSubProcessInstanceURI("");
        ai.setDueDateExpirationTime(-1);
        ai.setAttachments(new byte[0]);
        ai.setPrivateData(new byte[0]);
        DataSetInstanceStruct ds = new DataSetInstanceStruct();
        // An activity's data set is keyed by its own activity instance id.
        ds.instanceId = id;
        ds.value = new byte[0];
        ai.setDataSet(ds);
        ai.setCustomFields(new NameValueStruct[0]);
        ai.setTimers(new TimerInstanceStruct[0]);
        return ai;
    }

    // ---- changes ----------------------------------------------------------------------------

    /** Deletes the plan. */
    public void remove() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            // Neither the plan's state nor its lock is checked here.
            dbs.deleteProcessDefinition(pds.processDefinitionId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10406, dof, pds.label);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    /**
     * Stores the plan with the new data set definition (and the next sequence id). A published or
     * obsoleted plan keeps its definition (10204); a plan that another client edits fails with
     * 20018.
     */
    public void setProcessDataSetDefinition(DataSetDefinitionStruct dataSet, String clientContext)
            throws ServerOperationFailed {
        // The state is checked before the lock, so a published plan fails with 10204 whoever holds
        // it.
        if (pds.state == ProcessDefinitionStatesEnum.Published.value()
                || pds.state == ProcessDefinitionStatesEnum.Obsoleted.value())
            throw new ServerOperationFailed(10204, pds.label);
        DbServiceSR dbs = LookupService.getDbService();
        try {
            long editor = dbs.getElementLockOwner(DbObjectTypeEnum.ProcessDefinition, pds.processDefinitionId);
            // An unlocked plan (-1) can be changed by any client, without taking the lock.
            if (editor != -1 && editor != ActiveUsers.getClientIdFromContext(clientContext))
                throw new ServerOperationFailed(20018, pds.label);
            dataSet.definitionId = pds.processDefinitionId;
            pds.dataset = dataSet;
            pds.sequenceId++;
            dbs.updateProcessDefinition(pds);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10206, dof, pds.label);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        // Reached only after a successful store, because the catch above throws.
        ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcDefAccess, pds.processDefinitionId);
    }

    /**
     * Switches a trigger of the plan or of one of its activities on (TriggerHandlerImpl.TRIGGER_ON)
     * or off (TRIGGER_OFF); another state fails with 21036, a trigger the plan lacks with 21031.
     *
     * @return the state the trigger had
     */
    public int setTriggerState(TriggerDefinitionStruct trigger, int state, String clientContext)
            throws ServerOperationFailed {
        // The state is checked before the trigger is looked up, so a bad state fails with 21036
        // even for an unknown trigger.
        if (state != TriggerHandlerImpl.TRIGGER_ON && state != TriggerHandlerImpl.TRIGGER_OFF)
            throw new ServerOperationFailed(21036);
        TriggerDefinitionStruct own = null;
        // Plan triggers are searched first, then activity triggers; the first trigger with the id
        // wins.
        for (int i = 0; own == null && pds.triggerDefinitions != null && i < pds.triggerDefinitions.length; i++) {
            if (pds.triggerDefinitions[i].id == trigger.id)
                own = pds.triggerDefinitions[i];
        }
        for (int i = 0; own == null && pds.activityDefinitions != null && i < pds.activityDefinitions.length; i++) {
            TriggerDefinitionStruct[] tds = pds.activityDefinitions[i].triggerDefinitions;
            for (int j = 0; own == null && tds != null && j < tds.length; j++) {
                if (tds[j].id == trigger.id)
                    own = tds[j];
            }
        }
        if (own == null)
            throw new ServerOperationFailed(21031, Long.toString(trigger.id));
        DbServiceSR dbs = LookupService.getDbService();
        try {
            // The store comes first, so the in-memory state changes only if the store succeeded.
            dbs.updateTriggerState(own.id, state);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        int previous = own.state;
        own.state = state;
        return previous;
    }

    /**
     * The user of the client context may change the plan if it is the plan's owner or in the admin
     * role (names in any case); anyone else fails with 10419.
     */
    public boolean checkAccessPermission(ProcessDefinitionStruct procDef, String clientContext)
            throws ServerOperationFailed {
        String user = ActiveUsers.getClientLoginNameFromContext(clientContext);
        // A null user never matches the owner and ends in 10419 with a null parameter.
        if (user != null && user.equalsIgnoreCase(pds.owner))
            return true;
        // The directory is asked only when the user is not the owner.
        String[] admins = LookupService.getDirectoryService().getUserList(SystemEnvironment.vAdminRole);
        for (int i = 0; user != null && admins != null && i < admins.length; i++) {
            if (user.equalsIgnoreCase(admins[i]))
                return true;
        }
        // Never returns false; a refusal is always this exception.
        throw new ServerOperationFailed(10419, user);
    }

    // ---- edit: the client that edits a plan holds its lock (table ElementLock) until it commits
    // or cancels, or logs out --------------------------------------------------------------------

    /** @return whether a client other than the caller (any client for a null context) holds the lock */
    public boolean isLockedForEdit(String clientContext) throws ServerOperationFailed {
        long owner = getLockOwner();
        // -1 means unlocked. A null context gives id -1, so any held lock counts as another
        // client's.
        return owner != -1 && owner != ActiveUsers.getClientIdFromContext(clientContext);
    }

    /**
     * Locks the plan for the caller (again, if the caller holds it already); a published or
     * obsoleted plan cannot be edited.
     * @return the plan's sequence id
     */
    public int edit(String clientContext) throws ServerOperationFailed {
        if (pds.state == ProcessDefinitionStatesEnum.Published.value()
                || pds.state == ProcessDefinitionStatesEnum.Obsoleted.value())
            throw new ServerOperationFailed(10204, pds.label);
        long clientId = ActiveUsers.getClientIdFromContext(clientContext);
        long owner = getLockOwner();
        // Locking again is a no-op that returns the sequence id.
        if (owner == clientId)
            return pds.sequenceId;
        // A lock held by another client fails with 20018 before any write.
        if (owner != -1)
            throw new ServerOperationFailed(20018, pds.label);
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.createElementLock(DbObjectTypeEnum.ProcessDefinition, pds.processDefinitionId, clientId);
        } catch (DbOperationFailed dof) {
            // A failure to create the lock is reported as the same 20018.
            throw new ServerOperationFailed(20018, dof, pds.label);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        return pds.sequenceId;
    }

    /**
     * Stores the caller's edit of the plan, which keeps its id, name, owner, state and version,
     * with the next sequence id, and releases the lock.
     * @return the plan as stored
     */
    public ProcessDefinitionStruct commit(ProcessDefinitionStruct procDef, String clientContext)
            throws ServerOperationFailed {
        assertLockedBy(clientContext);
        // The caller's struct is changed in place and becomes the plan. Only the other parts of
        // the edit are kept.
        procDef.processDefinitionId = pds.processDefinitionId;
        procDef.label = pds.label;
        procDef.owner = pds.owner;
        procDef.state = pds.state;
        procDef.majorVersion = pds.majorVersion;
        procDef.minorVersion = pds.minorVersion;
        procDef.creationTime = pds.creationTime;
        // For example, sequence id 7 is stored as 8.
        procDef.sequenceId = pds.sequenceId + 1;
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.updateProcessDefinition(procDef);
            // The lock is deleted only after the update. If the update fails, the lock is kept, so
            // the client can commit again or cancel.
            dbs.deleteElementLock(DbObjectTypeEnum.ProcessDefinition, pds.processDefinitionId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10206, dof, Long.toString(pds.processDefinitionId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
        // The cache entry is dropped and the struct replaced only after both writes succeeded.
        ObjectCache.deleteCachedObject(CachedObjectTypeEnum.ProcDefAccess, pds.processDefinitionId);
        pds = procDef;

        SrvrUtils.notifyPlan(pds, NotificationTypeEnum.Modify.value(), notificationsToPost, sqNotificationsToPost);
        return pds;
    }

    /** Releases the caller's lock; the plan stays as it was. */
    public void cancel(String clientContext) throws ServerOperationFailed {
        assertLockedBy(clientContext);
        // The lock holder is checked first, so this releases only the caller's own lock.
        unlockForEnactment();
    }

    /** Releases the lock of the plan, whoever holds it. */
    public void unlockForEnactment() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            dbs.deleteElementLock(DbObjectTypeEnum.ProcessDefinition, pds.processDefinitionId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10443, dof, Long.toString(pds.processDefinitionId));
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private long getLockOwner() throws ServerOperationFailed {
        DbServiceSR dbs = LookupService.getDbService();
        try {
            return dbs.getElementLockOwner(DbObjectTypeEnum.ProcessDefinition, pds.processDefinitionId);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10466, dof);
        } finally {
            LookupService.releaseConnectionLogErrors(dbs);
        }
    }

    private void assertLockedBy(String clientContext) throws ServerOperationFailed {
        // Fails with 20016 unless the caller's client id equals the lock owner.
        if (getLockOwner() != ActiveUsers.getClientIdFromContext(clientContext))
            throw new ServerOperationFailed(20016);
    }
}
