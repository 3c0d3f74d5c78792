package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The event codes of history rows (HistoryStruct.eventCode). Activate is 0, the code the nodes also
 * write as a literal for "__Activate"; MakeChoice is 12, the code VotingActivity writes as a literal
 * when a vote completes (getCompletedWorkItems lists these rows).
 */
public final class HistoryEventCodeEnum implements Serializable {

    /**
     * The nodes also write 0 as a literal, so changing this number would split Activate rows
     * between two codes.
     */
    public static final HistoryEventCodeEnum Activate = new HistoryEventCodeEnum(0);
    public static final HistoryEventCodeEnum Start = new HistoryEventCodeEnum(1);
    public static final HistoryEventCodeEnum Exit = new HistoryEventCodeEnum(2);
    public static final HistoryEventCodeEnum CreateSubProcess = new HistoryEventCodeEnum(3);
    /**
     * The literal 12 in VotingActivity must stay equal to this value. Codes 4 to 11 have no
     * constant, so a stream holding one fails in readResolve.
     */
    public static final HistoryEventCodeEnum MakeChoice = new HistoryEventCodeEnum(12);

    private static final HistoryEventCodeEnum[] values = {
        Activate, Start, Exit, CreateSubProcess, MakeChoice
    };

    private final int value;

    private HistoryEventCodeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static HistoryEventCodeEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("HistoryEventCodeEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
