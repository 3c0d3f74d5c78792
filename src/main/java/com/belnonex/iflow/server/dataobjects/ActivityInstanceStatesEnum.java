package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The states of an activity instance, numbered as in the archive format
 * (common.server.archiving.ProcessInstance).
 */
public final class ActivityInstanceStatesEnum implements Serializable {

    /**
     * These numbers must match the archive format, so a constant's number must not change, or
     * archived states would be read as other states.
     */
    public static final ActivityInstanceStatesEnum AisInitial = new ActivityInstanceStatesEnum(0, "AisInitial");
    public static final ActivityInstanceStatesEnum AisReady = new ActivityInstanceStatesEnum(1, "AisReady");
    public static final ActivityInstanceStatesEnum AisDisabled = new ActivityInstanceStatesEnum(2, "AisDisabled");
    public static final ActivityInstanceStatesEnum AisRunning = new ActivityInstanceStatesEnum(3, "AisRunning");
    public static final ActivityInstanceStatesEnum AisWaitingOnSubProcess = new ActivityInstanceStatesEnum(4, "AisWaitingOnSubProcess");
    public static final ActivityInstanceStatesEnum AisClosed = new ActivityInstanceStatesEnum(5, "AisClosed");
    public static final ActivityInstanceStatesEnum AisAborted = new ActivityInstanceStatesEnum(6, "AisAborted");
    public static final ActivityInstanceStatesEnum AisCompleted = new ActivityInstanceStatesEnum(7, "AisCompleted");
    public static final ActivityInstanceStatesEnum AisLastWorkItemCompleted = new ActivityInstanceStatesEnum(8, "AisLastWorkItemCompleted");
    public static final ActivityInstanceStatesEnum AisLastWorkItemAborted = new ActivityInstanceStatesEnum(9, "AisLastWorkItemAborted");
    public static final ActivityInstanceStatesEnum AisError = new ActivityInstanceStatesEnum(10, "AisError");

    /**
     * readResolve finds constants only through this array. A constant declared but left out of it
     * fails to deserialize with IllegalArgumentException.
     */
    private static final ActivityInstanceStatesEnum[] values = {
        AisInitial, AisReady, AisDisabled, AisRunning, AisWaitingOnSubProcess, AisClosed, AisAborted,
        AisCompleted, AisLastWorkItemCompleted, AisLastWorkItemAborted, AisError
    };

    private final int value;
    private final String name;

    private ActivityInstanceStatesEnum(int value, String name) {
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
    public static ActivityInstanceStatesEnum from_int(int value) {
        // Matches on value, not position, so the array order need not follow the numbers.
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ActivityInstanceStatesEnum: unknown value " + value);
    }

    /** The name of the constant. */
    public String toString() {
        // The name is the same as the field name, for example "AisError" for the constant with
        // value 10.
        return name;
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
