package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The process instance properties set through ProcessInstanceAVLElement. The client switches on the
 * values 4 priority, 6 label, 7 title, 8 description and 10 parent URI.
 */
public final class ProcessInstanceFieldsEnum implements Serializable {

    /**
     * The numbers are not contiguous: 5 and everything below 4 have no constant.
     */
    public static final ProcessInstanceFieldsEnum PifPriority = new ProcessInstanceFieldsEnum(4);
    public static final ProcessInstanceFieldsEnum PifLabel = new ProcessInstanceFieldsEnum(6);
    public static final ProcessInstanceFieldsEnum PifTitle = new ProcessInstanceFieldsEnum(7);
    public static final ProcessInstanceFieldsEnum PifDescription = new ProcessInstanceFieldsEnum(8);
    /** The id of the parent process instance (a long). */
    public static final ProcessInstanceFieldsEnum ParentId = new ProcessInstanceFieldsEnum(9);
    public static final ProcessInstanceFieldsEnum PifParentProcessURI = new ProcessInstanceFieldsEnum(10);

    /**
     * Declared after the constants, so it holds them rather than nulls. Only numbers listed here
     * survive deserialization.
     */
    private static final ProcessInstanceFieldsEnum[] values = {
        PifPriority, PifLabel, PifTitle, PifDescription, ParentId, PifParentProcessURI
    };

    private final int value;

    private ProcessInstanceFieldsEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Private; only readResolve uses it. An unknown number makes deserialization fail.
     */
    private static ProcessInstanceFieldsEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ProcessInstanceFieldsEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
