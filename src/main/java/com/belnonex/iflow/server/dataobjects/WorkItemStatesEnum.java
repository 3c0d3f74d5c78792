package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The states of a work item. Every state the server gives a work item has a constant, so that
 * from_int can name any stored state in an error message.
 */
public final class WorkItemStatesEnum implements Serializable {

    /**
     * The numbers have gaps, for example 5, 7 and 9 to 11. A stored state outside this list makes
     * from_int throw, so a new server state needs a constant here.
     */
    public static final WorkItemStatesEnum Active = new WorkItemStatesEnum(3, "Active");
    /** Another work item of the activity holds the acceptance. */
    public static final WorkItemStatesEnum Inactive = new WorkItemStatesEnum(4, "Inactive");
    public static final WorkItemStatesEnum Declined = new WorkItemStatesEnum(6, "Declined");
    public static final WorkItemStatesEnum Accepted = new WorkItemStatesEnum(8, "Accepted");
    public static final WorkItemStatesEnum WaitingForSubProcess = new WorkItemStatesEnum(12, "WaitingForSubProcess");
    public static final WorkItemStatesEnum Suspended = new WorkItemStatesEnum(14, "Suspended");
    /** Marked as read. */
    public static final WorkItemStatesEnum Read = new WorkItemStatesEnum(15, "Read");
    public static final WorkItemStatesEnum Voted = new WorkItemStatesEnum(16, "Voted");

    /**
     * Declared after the constants, so it holds them rather than nulls. Leaving a state out of
     * this array breaks both from_int and deserialization for it.
     */
    private static final WorkItemStatesEnum[] values = {
        Active, Inactive, Declined, Accepted, WaitingForSubProcess, Suspended, Read, Voted
    };

    private final int value;
    private final String name;

    private WorkItemStatesEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    /**
     * Returns the constant with the given value.
     * @throws IllegalArgumentException if no constant has that value
     */
    public static WorkItemStatesEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("WorkItemStatesEnum: unknown value " + value);
    }

    /** The name of the constant. */
    public String toString() {
        return name;
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
