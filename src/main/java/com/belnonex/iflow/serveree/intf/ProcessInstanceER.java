package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;

import java.util.Properties;
import java.util.Vector;

/**
 * A process instance on the server: a plain local object loaded from the database. The
 * engine nodes read and change it while they handle an event (the mutators change the
 * structs that getActivityInstance returns); updateForEnactment writes it back. The
 * operations of the user agent queue enactment events (each with its History row) or change
 * the instance, and leave what is to be posted in the get...ToPost vectors.
 */
public interface ProcessInstanceER extends BaseProcessInstanceIntf {

    // ---- identity and details ---------------------------------------------------------------

    long getTWFElementId();

    ProcessInstanceStruct getAllDetails(String clientContext) throws ServerOperationFailed;

    /**
     * getState returns a long, while setProcessState takes an int.
     */
    long getState();

    long getProcDefId();

    long getFlags();

    int getPriority();

    String getLabel();

    String getTitle();

    String getInitiator();

    String[] getOwners();

    String getCommaSeparatedOwners();

    /** @return true if user is an owner of the instance or an assignee of one of its activities */
    boolean isOwnerOrAssignee(String user) throws ServerOperationFailed;

    /** @return the users of the role for this instance; an entry beginning with "@" is not filtered */
    String[] getMembers(String role) throws ServerOperationFailed;

    ProcessDefinitionER getProcessDefinition() throws ServerOperationFailed;

    ProcessDefinitionER getProcessDefinition(String clientContext) throws ServerOperationFailed;

    // ---- activity and arrow instances (engine) ----------------------------------------------

    /** @return the live struct of the activity instance, null if the instance has none of that id */
    ActivityInstanceStruct getActivityInstance(long activityInstanceId);

    /** @return the arrow instances entering the activity instance */
    ArrowInstanceStruct[] getExpectations(long activityInstanceId);

    /** @return the arrow instances leaving the activity instance */
    ArrowInstanceStruct[] getObligations(long activityInstanceId);

    /** @return the id of the arrow instance of that arrow definition, -1 if none */
    long getArrowInstanceId(long arrowDefinitionId);

    /**
     * The set... mutators change the live struct that getActivityInstance returns, in memory only.
     * Nothing reaches the database until updateForEnactment, which FlowEngine calls only after the
     * node's step returns.
     */
    void setActivityState(long activityInstanceId, int state);

    /** null clears the timers of the activity */
    void setActivityTimers(long activityInstanceId, TimerInstanceStruct[] timers);

    void setActivityPrivateData(long activityInstanceId, byte[] privateData);

    void setActivitySubProcId(long activityInstanceId, long subProcessInstanceId);

    /**
     * Note the argument order: the actor comes first and the activity instance id second, the
     * reverse of the other activity setters.
     */
    void setActivityActor(String actor, long activityInstanceId);

    void setActivityDueDateExp(long activityInstanceId, long expirationTime);

    String[] getActivityAssignees(long activityInstanceId);

    void setActivityAssignees(long activityInstanceId, String[] assignees);

    ActivityInfo getActivityInfo(long activityInstanceId);

    void setActivityInfo(long activityInstanceId, ActivityInfo activityInfo);

    /**
     * Like the activity setters, these change only the loaded instance until updateForEnactment.
     */
    void setProcessState(int state);

    void setClosedTime(long closedTime);

    /** Writes the instance, as the engine changed it, to the database. */
    void updateForEnactment() throws ServerOperationFailed;

    // ---- data -------------------------------------------------------------------------------

    /** @return the process data set as NameValueSet bytes */
    byte[] getDataSetValue();

    void setDataSetValue(byte[] value);

    NameValueStruct[] getProcessDataSetElements(String[] names) throws ServerOperationFailed;

    NameValueStruct[] getProcessDataSetElements(String[] names, String clientContext) throws ServerOperationFailed;

    AVLElement[] getAllProcessDataSetElements(String clientContext) throws ServerOperationFailed;

    void setProcessDataSetElements(NameValueStruct[] values, String clientContext) throws ServerOperationFailed;

    NameValueStruct[] resolveDataMapping(DataMapping dataMapping, DataSetDefinitionStruct sourceDefinition,
            NameValueStruct[] sourceValues, DataSetDefinitionStruct targetDefinition, boolean parentToChild)
            throws ServerOperationFailed;

    NameValueStruct[] getAttachments(String clientContext) throws ServerOperationFailed;

    byte[] getFormsForActivityInstance(long activityInstanceId, String clientContext) throws ServerOperationFailed;

    // ---- what the last operation leaves to post ----------------------------------------------

    Vector getEnactmentsToPost();

    /**
     * FlowEngine.post adds these after the EventSet of a step. Enactments, notifications, sequence
     * notifications and timers go out together, and VM events only when an analytics server name
     * is set.
     */
    Vector getNotificationsToPost();

    Vector getSQNotificationsToPost();

    Vector getVmsToPost();

    Vector getTimerInstanceToPost();

    // ---- run control ------------------------------------------------------------------------

    void start(String clientContext) throws ServerOperationFailed;

    void abort(String clientContext) throws ServerOperationFailed;

    void suspend(String clientContext) throws ServerOperationFailed;

    void resume(String clientContext) throws ServerOperationFailed;

    void activateDeactivateNode(ActDeactStateStruct actDeact, String clientContext) throws ServerOperationFailed;

    void activateActivityInstance(long activityInstanceId, String clientContext) throws ServerOperationFailed;

    void deactivateActivityInstance(long activityInstanceId, String clientContext) throws ServerOperationFailed;

    void resetActivityInstance(long activityInstanceId, String clientContext) throws ServerOperationFailed;

    // ---- work items -------------------------------------------------------------------------

    void acceptWorkItem(long workItemId, String clientContext) throws ServerOperationFailed;

    void declineWorkItem(long workItemId, String clientContext) throws ServerOperationFailed;

    /**
     * arrowInstanceId is an arrow instance id, the kind getChoiceArrowInstances returns.
     */
    void makeChoice(long workItemId, long arrowInstanceId, String clientContext, long duration)
            throws ServerOperationFailed;

    void suspendWorkItem(long workItemId, String clientContext) throws ServerOperationFailed;

    void resumeWorkItem(long workItemId, String clientContext) throws ServerOperationFailed;

    void markWorkItemRead(long workItemId, String clientContext) throws ServerOperationFailed;

    void setWorkItemPriority(long workItemId, int priority, String clientContext) throws ServerOperationFailed;

    /**
     * The two reassign overloads put the client context in different places. This one takes one
     * new and one current assignee, while the one below takes the full new list.
     */
    void reassign(String clientContext, long activityInstanceId, String newAssignee, String currentAssignee,
            boolean changeOwner) throws ServerOperationFailed;

    void reassign(long activityInstanceId, String[] newAssignees, String clientContext) throws ServerOperationFailed;

    String refreshWIforProcess(String role, boolean ignoreActivityWithRoleScript, String clientContext)
            throws ServerOperationFailed;

    void recordWorkTime(long activityInstanceId, String clientContext, long duration) throws ServerOperationFailed;

    long subProcessWorkItem(long subProcessDefinitionId, long activityInstanceId, MapElement[] dataMap,
            String clientContext) throws ServerOperationFailed;

    void subProcessCompleted(long activityInstanceId, String processingOption, Properties data,
            String clientContext) throws ServerOperationFailed;

    void deleteProcessWorkItems() throws ServerOperationFailed;

    // ---- reads ------------------------------------------------------------------------------

    ElementIteratorSR getHistory(String clientContext) throws ServerOperationFailed;

    /** @return the history events of the instance that are not handled yet */
    HistoryStruct[] getOutStandingEvents(String clientContext) throws ServerOperationFailed;

    /** @return the arrow instances the assignee of the activity instance may choose */
    ArrowInstanceStruct[] getChoiceArrowInstances(long activityInstanceId, String clientContext)
            throws ServerOperationFailed;

    /**
     * Reads with a client context. The engine uses getActivityInstance instead, which returns the
     * live struct.
     */
    ActivityInstanceStruct getActivity(long activityInstanceId, String clientContext) throws ServerOperationFailed;

    TimerStatusAtt[] getProcessTimers(String clientContext) throws ServerOperationFailed;

    TimerStatusAtt[] getActivityTimers(long activityInstanceId, String clientContext) throws ServerOperationFailed;

    // ---- removal and edit -------------------------------------------------------------------

    /** Deletes the instance with its work items, history and timer instances. */
    void remove() throws ServerOperationFailed;

    void unlockForEnactment() throws ServerOperationFailed;

    int edit(String clientContext, boolean editProcess) throws ServerOperationFailed;

    ProcessInstanceStruct commit(ProcessEditStruct edit, String clientContext) throws ServerOperationFailed;

    ProcessInstanceStruct commitForMulipleEdit(ProcessEditStruct edit, String clientContext)
            throws ServerOperationFailed;

    void cancel(String clientContext, boolean cancelProcessDefEdit) throws ServerOperationFailed;

    boolean isLockedForEdit(String clientContext) throws ServerOperationFailed;

    int editForEnactment(String clientContext) throws ServerOperationFailed;

    /**
     * The client context comes first and the edit second here, the reverse of commit and
     * commitForMulipleEdit.
     */
    ProcessInstanceStruct commitEditForEnactment(String clientContext, ProcessEditStruct edit)
            throws ServerOperationFailed;

    void cancelEditForEnactment(String clientContext) throws ServerOperationFailed;
}
