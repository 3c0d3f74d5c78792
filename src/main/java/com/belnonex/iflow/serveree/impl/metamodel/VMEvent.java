package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.server.dataobjects.AVLElement;

import java.io.Serializable;

/**
 * An analytics event: one enactment event with the ids of its plan, activity and activity type
 * and the values of the plan's data items that the analytics server is to see. Posted to the
 * analytics topic when an analytics server is configured.
 */
public class VMEvent implements Serializable {

    public String eventType;
    public int eventCode;
    public long timeStamp;
    public String responsible;
    public long processInstanceId;
    public long processDefinitionId;
    public long activityDefinitionId;
    public long activityTypeId;
    /**
     * The values of the plan's data items chosen for the analytics server, not the whole data set.
     */
    public AVLElement[] fields;
}
