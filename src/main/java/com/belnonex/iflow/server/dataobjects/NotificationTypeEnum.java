package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kind of event a notification reports (NotificationData.eventType); the object lists handle
 * 0 create, 1 delete, 2 modify and 5 state change.
 */
public final class NotificationTypeEnum implements Serializable {

    /**
     * Only 0, 1, 2 and 5 have constants. A serialized instance holding 3, 4 or any other number
     * fails to deserialize, because readResolve finds no match.
     */
    public static final NotificationTypeEnum Create = new NotificationTypeEnum(0);
    public static final NotificationTypeEnum Delete = new NotificationTypeEnum(1);
    public static final NotificationTypeEnum Modify = new NotificationTypeEnum(2);
    public static final NotificationTypeEnum StateChange = new NotificationTypeEnum(5);

    /**
     * Declared after the constants, so it holds them rather than nulls. A constant left out of
     * this array cannot be deserialized.
     */
    private static final NotificationTypeEnum[] values = {
        Create, Delete, Modify, StateChange
    };

    private final int value;

    private NotificationTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Used only by readResolve. It is a linear scan, which is enough for four entries.
     */
    private static NotificationTypeEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("NotificationTypeEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
