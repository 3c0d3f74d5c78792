package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;

/**
 * Lets through the notifications about the inactive plans one user owns (the list selects
 * owner = user and a state that is neither draft nor published). Changes and deletes of the
 * user's plans all pass, so that the list can take a plan in when it becomes private or obsolete
 * and drop it when it is published; a new plan passes only when it is created inactive.
 */
public class OwnerIPDNFE extends NotificationFilterExpression {

    private String userName;

    public OwnerIPDNFE(String userName) {
        this.userName = userName;
    }

    public boolean evaluate(NotificationData data) {
        if (!(data instanceof PDNotificationData) || userName == null)
            return false;
        PDNotificationData pd = (PDNotificationData) data;
        // The owner is compared case-sensitively, unlike AllPDNFE. A null owner never matches.
        if (!userName.equals(pd.procDefOwner))
            return false;
        // Every event other than Create passes whatever the state, so the list also sees a plan
        // leave the inactive states.
        return pd.eventType != NotificationTypeEnum.Create.value()
            || (pd.procDefState != ProcessDefinitionStatesEnum.Draft.value()
                && pd.procDefState != ProcessDefinitionStatesEnum.Published.value());
    }
}
