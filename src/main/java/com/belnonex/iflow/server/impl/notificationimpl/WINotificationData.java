package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A notification about a work item, with what the work lists show of it.
 */
public class WINotificationData extends NotificationData {

    public long workItemId;
    public long activityInstanceId;
    public long processInstanceId;
    public String activityLabel;
    public String processInstanceLabel;
    public String processInstanceTitle;
    public String processDefinitionLabel;
    /**
     * PDLNFE, PILNFE and TINFE run their LIKE patterns against these labels.
     */
    public String templateIdentifier;
    /**
     * A user name, or the role name for a group work item. OwnerWINFE compares it exactly.
     */
    public String responsible;
    public long workItemState;
    public long timeStamp;
    public int priority;
    /** True for a group work item: one item whose responsible is the role name. */
    public boolean isGroupWI;
}
