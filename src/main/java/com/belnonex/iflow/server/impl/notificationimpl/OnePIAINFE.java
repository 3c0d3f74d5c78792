package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about one process instance and about its activity instances
 * (what a process instance's listeners are told of).
 */
public class OnePIAINFE extends NotificationFilterExpression {

    private long processInstanceId;

    public OnePIAINFE(long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public boolean evaluate(NotificationData data) {
        // Work item notifications never pass, even when they belong to this instance.
        if (data instanceof PINotificationData)
            return ((PINotificationData) data).procInstId == processInstanceId;
        if (data instanceof AINotificationData)
            return ((AINotificationData) data).processInstanceId == processInstanceId;
        return false;
    }
}
