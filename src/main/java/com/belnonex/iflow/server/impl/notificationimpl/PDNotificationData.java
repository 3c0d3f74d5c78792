package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A notification about a process definition (plan). The plan lists read its id, label, state,
 * owner and version.
 */
public class PDNotificationData extends NotificationData {

    public long procDefId;
    public String procDefLabel;
    public String procDefOwner;
    /**
     * A ProcessDefinitionStatesEnum value. The plan filters compare it with Draft, Published and
     * Private.
     */
    public int procDefState;
    public int procDefMajorVersion;
    public int procDefMinorVersion;
}
