package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kinds of server objects: those a list iterator returns (the list fields, or the columns of
 * archived plans and instances) and those looked up by id.
 */
public final class TWFElementTypeEnum implements Serializable {

    public static final TWFElementTypeEnum ListFieldsEnum = new TWFElementTypeEnum(0);
    public static final TWFElementTypeEnum ProcessDefinitionElement = new TWFElementTypeEnum(1);
    public static final TWFElementTypeEnum ProcessInstanceElement = new TWFElementTypeEnum(2);
    public static final TWFElementTypeEnum WorkItemElement = new TWFElementTypeEnum(3);
    public static final TWFElementTypeEnum ArchivedProcessDefinitionElement = new TWFElementTypeEnum(4);
    public static final TWFElementTypeEnum ArchivedProcessInstanceElement = new TWFElementTypeEnum(5);

    private static final TWFElementTypeEnum[] values = {
        ListFieldsEnum, ProcessDefinitionElement, ProcessInstanceElement, WorkItemElement,
        ArchivedProcessDefinitionElement, ArchivedProcessInstanceElement
    };

    private final int value;

    private TWFElementTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static TWFElementTypeEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("TWFElementTypeEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
