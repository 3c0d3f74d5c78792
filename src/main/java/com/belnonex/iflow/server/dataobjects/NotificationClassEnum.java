package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kind of object a notification is about (NotificationData.eventClass, SQNotificationData.objectType).
 * ProcessInstance (2) and ActivityInstance (3) are the classes ProcessInstanceImpl.receivedNtfx handles.
 */
public final class NotificationClassEnum implements Serializable {

    public static final NotificationClassEnum Any = new NotificationClassEnum(0);
    public static final NotificationClassEnum ProcessDefinition = new NotificationClassEnum(1);
    /**
     * ProcessInstanceImpl.receivedNtfx checks for 2 and 3, so renumbering these changes which
     * notifications it handles.
     */
    public static final NotificationClassEnum ProcessInstance = new NotificationClassEnum(2);
    public static final NotificationClassEnum ActivityInstance = new NotificationClassEnum(3);
    public static final NotificationClassEnum WorkItem = new NotificationClassEnum(4);
    /** A sequence id notification, which invalidates client caches. */
    public static final NotificationClassEnum SequenceId = new NotificationClassEnum(5);

    /**
     * readResolve finds constants only through this array, which includes SequenceId. A class left
     * out here cannot be deserialized.
     */
    private static final NotificationClassEnum[] values = {
        Any, ProcessDefinition, ProcessInstance, ActivityInstance, WorkItem, SequenceId
    };

    private final int value;

    private NotificationClassEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static NotificationClassEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("NotificationClassEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
