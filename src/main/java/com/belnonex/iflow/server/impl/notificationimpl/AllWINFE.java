package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about work items (the lists of all work items).
 */
public class AllWINFE extends NotificationFilterExpression {

    public boolean evaluate(NotificationData data) {
        // Every work item notification passes, whoever is responsible for it.
        return data instanceof WINotificationData;
    }
}
