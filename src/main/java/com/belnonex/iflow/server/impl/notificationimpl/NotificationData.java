package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.Serializable;

/**
 * The base of the notifications the server publishes: what happened (a NotificationTypeEnum value)
 * to what kind of object (a NotificationClassEnum value). The client stamps receivedTime on arrival;
 * a filterer drops notifications received before it was created.
 */
public class NotificationData implements Serializable {

    /**
     * A NotificationTypeEnum value; the plan filters compare it with Create and Delete.
     */
    public int eventType;
    public int eventClass;
    public long receivedTime;
}
