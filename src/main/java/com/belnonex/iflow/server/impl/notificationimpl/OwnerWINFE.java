package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about the work items one user is responsible for (the "my work
 * items" lists, which select responsible = user).
 */
public class OwnerWINFE extends NotificationFilterExpression {

    private String userName;

    public OwnerWINFE(String userName) {
        this.userName = userName;
    }

    public boolean evaluate(NotificationData data) {
        // A group work item's responsible is the role name, so it passes only for a user of that
        // exact name.
        return data instanceof WINotificationData && userName != null
            && userName.equals(((WINotificationData) data).responsible);
    }
}
