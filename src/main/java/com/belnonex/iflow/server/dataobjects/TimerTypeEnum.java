package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The timer types: TimerInstanceStruct.eventCode, and the key of the timer engine's timer types.
 */
public final class TimerTypeEnum implements Serializable {

    /**
     * These numbers double as the key of the timer engine's timer types, so changing one separates
     * stored timers from their type.
     */
    public static final TimerTypeEnum ActivityTimer = new TimerTypeEnum(1);
    public static final TimerTypeEnum ProcessTimer = new TimerTypeEnum(2);

    /**
     * Declared after the constants, so it holds them rather than nulls.
     */
    private static final TimerTypeEnum[] values = {
        ActivityTimer, ProcessTimer
    };

    private final int value;

    private TimerTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Private; only readResolve uses it. Any number other than 1 or 2 throws.
     */
    private static TimerTypeEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("TimerTypeEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
