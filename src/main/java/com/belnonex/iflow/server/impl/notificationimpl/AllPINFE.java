package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about process instances (the lists of all processes).
 */
public class AllPINFE extends NotificationFilterExpression {

    public boolean evaluate(NotificationData data) {
        // Every process instance notification passes, with no user or state check.
        return data instanceof PINotificationData;
    }
}
