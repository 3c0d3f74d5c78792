package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;

/**
 * Lets through the notifications about the plans one user owns (the "my plans" list, which
 * selects owner = user), except those about private plans (the copies of edited process
 * instances), which the list never shows. A delete of the user's plan passes whatever its state.
 */
public class OwnerPDNFE extends NotificationFilterExpression {

    private String userName;

    public OwnerPDNFE(String userName) {
        this.userName = userName;
    }

    public boolean evaluate(NotificationData data) {
        if (!(data instanceof PDNotificationData) || userName == null)
            return false;
        PDNotificationData pd = (PDNotificationData) data;
        // Exact, case-sensitive match. A plan whose owner is null never passes.
        if (!userName.equals(pd.procDefOwner))
            return false;
        // Delete is tested first, so the delete of a private plan still passes; any other event on
        // a private plan is dropped.
        return pd.eventType == NotificationTypeEnum.Delete.value()
            || pd.procDefState != ProcessDefinitionStatesEnum.Private.value();
    }
}
