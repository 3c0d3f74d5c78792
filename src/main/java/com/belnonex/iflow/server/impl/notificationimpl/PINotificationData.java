package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A notification about a process instance.
 */
public class PINotificationData extends NotificationData {

    public long procInstId;
    public String procInstLabel;
    /**
     * May hold several owners separated by commas; OwnerPINFE splits it.
     */
    public String procInstOwner;
    public String procInstInitiator;
    public int procInstState;
    public int priority;
}
