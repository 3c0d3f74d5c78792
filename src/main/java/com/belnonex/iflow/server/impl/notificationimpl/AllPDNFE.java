package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;

/**
 * Lets through the notifications about the plans one user sees in the list of all plans, which
 * selects the published plans and the user's own drafts: any plan of the user (the owner compared
 * ignoring case, as the list does), and the other users' plans that are not drafts, so that the
 * list can add a plan when it is published and drop it when it is obsoleted. Private plans (the
 * copies of edited process instances) are never listed. A delete passes whatever the plan was.
 */
public class AllPDNFE extends NotificationFilterExpression {

    private String userName;

    public AllPDNFE(String userName) {
        this.userName = userName;
    }

    public boolean evaluate(NotificationData data) {
        if (!(data instanceof PDNotificationData))
            return false;
        PDNotificationData pd = (PDNotificationData) data;
        // Deletes pass before the state checks, so a list can drop a plan whatever state it was
        // in.
        if (pd.eventType == NotificationTypeEnum.Delete.value())
            return true;
        // Private plans stay out, even for their own owner.
        if (pd.procDefState == ProcessDefinitionStatesEnum.Private.value())
            return false;
        // With a null user name only plans that are not drafts pass.
        return pd.procDefState != ProcessDefinitionStatesEnum.Draft.value()
            || (userName != null && userName.equalsIgnoreCase(pd.procDefOwner));
    }
}
