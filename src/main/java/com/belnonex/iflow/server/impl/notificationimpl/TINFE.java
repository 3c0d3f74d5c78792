package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about work items whose plan's template identifier matches a LIKE
 * pattern, as the work item list opened with that identifier selects them.
 */
public class TINFE extends NotificationFilterExpression {

    private String templateIdentifier;

    public TINFE(String templateIdentifier) {
        this.templateIdentifier = templateIdentifier;
    }

    public boolean evaluate(NotificationData data) {
        // A work item whose template identifier is null never passes. like strips the quotes
        // around the pattern.
        return data instanceof WINotificationData
            && like(((WINotificationData) data).templateIdentifier, templateIdentifier);
    }
}
