package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The node types of a plan (ActivityDefinitionStruct.activityTypeId), numbered as the client model
 * and SVGGenerator read them: 0 start, 1 exit, 2 activity, 4 AND join, 7 sub-process,
 * 9 chained process, 10 voting activity; 3 is the AND split.
 */
public final class ActivityTypeEnum implements Serializable {

    public static final ActivityTypeEnum StartNode = new ActivityTypeEnum(0);
    public static final ActivityTypeEnum ExitNode = new ActivityTypeEnum(1);
    public static final ActivityTypeEnum ActivityNode = new ActivityTypeEnum(2);
    public static final ActivityTypeEnum AndSplitNode = new ActivityTypeEnum(3);
    public static final ActivityTypeEnum AndJoinNode = new ActivityTypeEnum(4);
    /**
     * Numbers 5, 6 and 8 have no node type, so a stream holding one makes readResolve throw
     * IllegalArgumentException.
     */
    public static final ActivityTypeEnum SubProcessNode = new ActivityTypeEnum(7);
    public static final ActivityTypeEnum ChainedProcessNode = new ActivityTypeEnum(9);
    public static final ActivityTypeEnum VotingActivityNode = new ActivityTypeEnum(10);

    /**
     * Position is not the value here: values[5] is SubProcessNode with 7. That is why from_int
     * scans rather than indexes.
     */
    private static final ActivityTypeEnum[] values = {
        StartNode, ExitNode, ActivityNode, AndSplitNode, AndJoinNode, SubProcessNode, ChainedProcessNode,
        VotingActivityNode
    };

    private final int value;

    private ActivityTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Private, so within this class only readResolve turns a number back into a constant.
     */
    private static ActivityTypeEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ActivityTypeEnum: unknown value " + value);
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
