package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;

import java.io.Serializable;

/**
 * A work item together with the id of the process instance it belongs to.
 */
public class WorkItemDetailStruct implements Serializable {

    public WorkItemStruct workItem;
    public long processInstanceId;

    /**
     * Keeps the given work item object as it is.
     */
    public WorkItemDetailStruct(WorkItemStruct workItem, long processInstanceId) {
        this.workItem = workItem;
        this.processInstanceId = processInstanceId;
    }
}
