package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The states of a process instance that the lists filter on. The numbers are those of the archive
 * format (common.server.archiving.ProcessInstance: Running 7, Closed 8, Error 10) and of the
 * instance list notifications (suspended 12).
 */
public final class ProcessInstanceStatesEnum implements Serializable {

    /**
     * These are fixed by the archive format and the notifications, so changing a number changes
     * what archived and notified states mean.
     */
    public static final ProcessInstanceStatesEnum PisRunning = new ProcessInstanceStatesEnum(7);
    public static final ProcessInstanceStatesEnum PisClosed = new ProcessInstanceStatesEnum(8);
    public static final ProcessInstanceStatesEnum PisError = new ProcessInstanceStatesEnum(10);
    public static final ProcessInstanceStatesEnum PisSuspend = new ProcessInstanceStatesEnum(12);

    /**
     * Declared after the constants, so it holds them rather than nulls. Any other state number
     * fails to deserialize.
     */
    private static final ProcessInstanceStatesEnum[] values = {
        PisRunning, PisClosed, PisError, PisSuspend
    };

    private final int value;

    private ProcessInstanceStatesEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static ProcessInstanceStatesEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ProcessInstanceStatesEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
