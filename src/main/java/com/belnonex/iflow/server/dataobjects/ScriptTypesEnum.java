package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kinds of script an activity runs; toString() is the script type name given to
 * ServerEnactmentContextImpl.evaluateScript.
 */
public final class ScriptTypesEnum implements Serializable {

    /**
     * The names are passed as Rhino's source name, so they appear in script error messages.
     * Renaming one changes that text.
     */
    public static final ScriptTypesEnum BodyScript = new ScriptTypesEnum(1, "BodyScript");
    public static final ScriptTypesEnum EpilogueScript = new ScriptTypesEnum(2, "EpilogueScript");
    public static final ScriptTypesEnum RoleScript = new ScriptTypesEnum(3, "RoleScript");

    /**
     * Declared after the constants, so it holds them rather than nulls.
     */
    private static final ScriptTypesEnum[] values = {
        BodyScript, EpilogueScript, RoleScript
    };

    private final int value;
    private final String name;

    private ScriptTypesEnum(int value, String name) {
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
    public static ScriptTypesEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ScriptTypesEnum: unknown value " + value);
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
