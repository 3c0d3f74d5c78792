package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The states of a process definition (plan).
 */
public final class ProcessDefinitionStatesEnum implements Serializable {

    public static final ProcessDefinitionStatesEnum Draft = new ProcessDefinitionStatesEnum(0, "Draft");
    public static final ProcessDefinitionStatesEnum Published = new ProcessDefinitionStatesEnum(1, "Published");
    /** A private copy made to edit one process instance. */
    public static final ProcessDefinitionStatesEnum Private = new ProcessDefinitionStatesEnum(2, "Private");
    public static final ProcessDefinitionStatesEnum Obsoleted = new ProcessDefinitionStatesEnum(3, "Obsoleted");
    public static final ProcessDefinitionStatesEnum Deleted = new ProcessDefinitionStatesEnum(4, "Deleted");

    /**
     * Declared after the constants, so it holds them rather than nulls. A constant missing here
     * makes from_int, and deserialization of that constant, throw.
     */
    private static final ProcessDefinitionStatesEnum[] values = {
        Draft, Published, Private, Obsoleted, Deleted
    };

    private final int value;
    /**
     * Used only by toString. Equality and lookup go by value alone.
     */
    private final String name;

    private ProcessDefinitionStatesEnum(int value, String name) {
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
    public static ProcessDefinitionStatesEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ProcessDefinitionStatesEnum: unknown value " + value);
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
