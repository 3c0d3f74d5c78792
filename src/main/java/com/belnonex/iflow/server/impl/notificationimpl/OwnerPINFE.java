package com.belnonex.iflow.server.impl.notificationimpl;

import java.util.StringTokenizer;

/**
 * Lets through the notifications about the process instances of one user, the ones the user
 * started or is an owner of (the "my processes" lists, which select initiator or owner = user).
 * The owner field may hold a comma separated list of owners.
 */
public class OwnerPINFE extends NotificationFilterExpression {

    private String userName;

    public OwnerPINFE(String userName) {
        this.userName = userName;
    }

    public boolean evaluate(NotificationData data) {
        if (!(data instanceof PINotificationData) || userName == null)
            return false;
        PINotificationData pi = (PINotificationData) data;
        // A null initiator does not match and falls through to the owner list.
        if (userName.equals(pi.procInstInitiator))
            return true;
        if (pi.procInstOwner != null) {
            StringTokenizer owners = new StringTokenizer(pi.procInstOwner, ",");
            while (owners.hasMoreTokens()) {
                // Tokens are trimmed, so the owner field "x, y" matches user y. The tokenizer
                // skips empty fields between commas.
                if (userName.equals(owners.nextToken().trim()))
                    return true;
            }
        }
        return false;
    }
}
