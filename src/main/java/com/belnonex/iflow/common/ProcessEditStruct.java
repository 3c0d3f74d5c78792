package com.belnonex.iflow.common;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * One combined edit of a process instance (and of its private plan) sent to the server on
 * commit.
 */
public class ProcessEditStruct implements Serializable {

    /**
     * The process instance the edit applies to.
     */
    public ProcessInstanceStruct procInstStruct;

    /** The edited plan; null when only the instance's data was edited. */
    public ProcessDefinitionStruct procDefStruct;

    /** 0 plan unchanged, 1 plan modified, 2 new (private) plan. */
    public int ProcDefModificationState;

    public boolean processStructureModified;

    public boolean dataSetModified;

    /** Attachment name to NameValueStruct (the nameValues of a NameValueSet). */
    public Hashtable attachments;

    /**
     * Ids of the activities the edit removed.
     */
    public long[] deletedActivityId;

    /**
     * Ids of the activities the edit changed.
     */
    public long[] modifiedActivityId;

    /**
     * Ids of the timer instances the edit removed.
     */
    public long[] deletedTimerInstId;

    /** Old timer definition id (Long) to new timer definition id (Long). */
    public Hashtable timerIdMap;

    /** Activations and deactivations queued during the edit; may be null. */
    public ActDeactStateStruct[] actDeactState;
}
