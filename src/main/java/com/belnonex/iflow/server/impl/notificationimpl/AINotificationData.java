package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A notification about an activity instance (a node of a process instance).
 */
public class AINotificationData extends NotificationData {

    /**
     * Matched by nothing shown here; OnePIAINFE reads only processInstanceId.
     */
    public long activityInstanceId;
    /**
     * The process instance the activity belongs to; OnePIAINFE compares it.
     */
    public long processInstanceId;
    public long activityInstanceState;
}
