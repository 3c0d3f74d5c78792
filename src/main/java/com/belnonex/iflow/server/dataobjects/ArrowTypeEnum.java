package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The arrow types of a plan.
 */
public final class ArrowTypeEnum implements Serializable {

    /**
     * This is the only arrow type. Any other number in a serialized stream makes readResolve throw
     * IllegalArgumentException.
     */
    public static final ArrowTypeEnum Arrow = new ArrowTypeEnum(0);

    /**
     * A new arrow type must be added to this array as well as declared, or it cannot be
     * deserialized.
     */
    private static final ArrowTypeEnum[] values = {
        Arrow
    };

    private final int value;

    private ArrowTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static ArrowTypeEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ArrowTypeEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
