package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about work items whose process instance name matches a LIKE
 * pattern, as the work item list opened with that name selects them.
 */
public class PILNFE extends NotificationFilterExpression {

    private String processInstanceLabel;

    public PILNFE(String processInstanceLabel) {
        this.processInstanceLabel = processInstanceLabel;
    }

    public boolean evaluate(NotificationData data) {
        // Matches processInstanceLabel, not processInstanceTitle. A work item whose label is null
        // never passes.
        return data instanceof WINotificationData
            && like(((WINotificationData) data).processInstanceLabel, processInstanceLabel);
    }
}
