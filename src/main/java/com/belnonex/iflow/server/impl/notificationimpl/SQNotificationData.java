package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A sequence id notification: the object (objectType, a NotificationClassEnum value, and its id)
 * has reached sequenceId, so client caches holding an older copy must drop it. A sequence id of
 * -100 marks a notification the client made itself.
 */
public class SQNotificationData extends NotificationData {

    /**
     * A NotificationClassEnum value naming the kind of object whose cached copies are dropped.
     */
    public int objectType;
    public long procDefId;
    public long procInstId;
    public int sequenceId;
}
