package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;

import java.util.Vector;

/**
 * A process definition (plan) on the server: a plain local object loaded from the database.
 * It creates the process instances of the plan, with an activity instance for each activity
 * and an arrow instance for each arrow, and leaves what is to be posted in the get...ToPost
 * vectors.
 */
public interface ProcessDefinitionER extends BaseProcessDefinitionIntf {

    long getTWFElementId();

    ProcessDefinitionStruct getAllDetails();

    ProcessDefinitionStruct getAllDetails(String clientContext);

    ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId);

    ArrowDefinitionStruct getArrowDefinition(long arrowDefinitionId);

    DataSetDefinitionStruct getProcessDataSetDefinition();

    ActivityTimerDefinitionStruct getActivityTimerDefinition(long activityDefinitionId, long timerDefinitionId,
            String clientContext) throws ServerOperationFailed;

    // ---- instances --------------------------------------------------------------------------

    /** Creates an instance of the plan, not started. */
    ProcessInstanceER createProcess(String clientContext) throws ServerOperationFailed;

    /**
     * Creates an instance with the given fields (ParentId among them), attachments and data
     * values, not started.
     */
    ProcessInstanceER createProcessWithData(ProcessInstanceAVLElement[] fields, NameValueStruct[] attachments,
            NameValueStruct[] dataSet) throws ServerOperationFailed;

    /** Creates an instance with the given fields, data values and attachments, and starts it. */
    ProcessInstanceER startNewProcessWithData(ProcessInstanceAVLElement[] fields, NameValueStruct[] dataSet,
            NameValueStruct[] attachments, String clientContext) throws ServerOperationFailed;

    /**
     * These four vectors hold what the instance operations of the plan leave to post, and the
     * caller posts them. Unlike ProcessInstanceER, there is no vector of VM events.
     */
    Vector getEnactmentsToPost();

    Vector getNotificationsToPost();

    Vector getSQNotificationsToPost();

    Vector getTimerInstanceToPost();

    // ---- changes ----------------------------------------------------------------------------

    void setProcessDataSetDefinition(DataSetDefinitionStruct dataSet, String clientContext)
            throws ServerOperationFailed;

    int setTriggerState(TriggerDefinitionStruct trigger, int state, String clientContext)
            throws ServerOperationFailed;

    boolean checkAccessPermission(ProcessDefinitionStruct procDef, String clientContext)
            throws ServerOperationFailed;

    boolean isLockedForEdit(String clientContext) throws ServerOperationFailed;

    /**
     * edit, commit and cancel each take the client context. commit takes the changed struct and
     * returns a ProcessDefinitionStruct.
     */
    int edit(String clientContext) throws ServerOperationFailed;

    ProcessDefinitionStruct commit(ProcessDefinitionStruct procDef, String clientContext)
            throws ServerOperationFailed;

    void cancel(String clientContext) throws ServerOperationFailed;

    /**
     * Unlike edit and cancel, this takes no client context.
     */
    void unlockForEnactment() throws ServerOperationFailed;

    /** Deletes the plan. */
    void remove() throws ServerOperationFailed;
}
