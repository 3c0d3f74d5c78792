package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The fields of the archived process instance list (filter 16). UserAgentImpl maps the list fields
 * 5, 11, 0, 9 and 10 to these ids 0 to 4.
 */
public final class ArchivedProcessInstanceFieldsEnum implements Serializable {

    /**
     * List fields map in order: 5 LfProcessInstanceId to ApifId 0, 11 label to ApifLabel 1, 0
     * LfProcessDefinitionId to 2, 9 created time to 3, and 10 closed time to TimeCompleted 4.
     */
    public static final ArchivedProcessInstanceFieldsEnum ApifId = new ArchivedProcessInstanceFieldsEnum(0);
    public static final ArchivedProcessInstanceFieldsEnum ApifLabel = new ArchivedProcessInstanceFieldsEnum(1);
    public static final ArchivedProcessInstanceFieldsEnum ProcessDefinitionId = new ArchivedProcessInstanceFieldsEnum(2);
    public static final ArchivedProcessInstanceFieldsEnum TimeCreated = new ArchivedProcessInstanceFieldsEnum(3);
    public static final ArchivedProcessInstanceFieldsEnum TimeCompleted = new ArchivedProcessInstanceFieldsEnum(4);

    /**
     * readResolve finds constants only through this array, so a new field must be listed here too.
     */
    private static final ArchivedProcessInstanceFieldsEnum[] values = {
        ApifId, ApifLabel, ProcessDefinitionId, TimeCreated, TimeCompleted
    };

    private final int value;

    private ArchivedProcessInstanceFieldsEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static ArchivedProcessInstanceFieldsEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ArchivedProcessInstanceFieldsEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
