package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The fields of the archived plan list (filter 15). UserAgentImpl maps the list fields
 * LfProcessDefinitionId and LfProcessDefinitionLabel to ApdfId and ApdfLabel.
 */
public final class ArchivedProcessDefinitionFieldsEnum implements Serializable {

    /**
     * The numbers differ from the list fields they stand for: LfProcessDefinitionId 0 becomes
     * ApdfId 0, but LfProcessDefinitionLabel 2 becomes ApdfLabel 1.
     */
    public static final ArchivedProcessDefinitionFieldsEnum ApdfId = new ArchivedProcessDefinitionFieldsEnum(0);
    public static final ArchivedProcessDefinitionFieldsEnum ApdfLabel = new ArchivedProcessDefinitionFieldsEnum(1);

    private static final ArchivedProcessDefinitionFieldsEnum[] values = {
        ApdfId, ApdfLabel
    };

    private final int value;

    private ArchivedProcessDefinitionFieldsEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Any number other than 0 or 1 in a stream makes readResolve throw IllegalArgumentException.
     */
    private static ArchivedProcessDefinitionFieldsEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ArchivedProcessDefinitionFieldsEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
