package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * Lets through the notifications about work items whose plan name matches a LIKE pattern, as the
 * work item list opened with that plan name selects them.
 */
public class PDLNFE extends NotificationFilterExpression {

    private String processDefinitionLabel;

    public PDLNFE(String processDefinitionLabel) {
        this.processDefinitionLabel = processDefinitionLabel;
    }

    public boolean evaluate(NotificationData data) {
        // The pattern may keep its SQL quotes, because like strips them. A null plan label never
        // matches.
        return data instanceof WINotificationData
            && like(((WINotificationData) data).processDefinitionLabel, processDefinitionLabel);
    }
}
