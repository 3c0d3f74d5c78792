package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.Serializable;

/**
 * The envelope of one notification in the Vector the server publishes per transaction.
 */
public class NotificationInfo implements Serializable {

    /**
     * The filters read the runtime subclass of this to tell the kind of notification.
     */
    public NotificationData data;
}
