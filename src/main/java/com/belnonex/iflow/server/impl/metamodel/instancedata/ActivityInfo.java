package com.belnonex.iflow.server.impl.metamodel.instancedata;

import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;

import java.io.Serializable;

/**
 * What a process instance keeps at run time for one of its activity instances, beside the
 * activity instance row: the assignees and, while a sub-process started from a work item runs,
 * the data mapping back to this instance.
 */
public class ActivityInfo implements Serializable {

    /**
     * Starts as an empty array, not null.
     */
    public String[] assignees = new String[0];

    /**
     * Null until set.
     */
    public DataMapping dataMap;
}
