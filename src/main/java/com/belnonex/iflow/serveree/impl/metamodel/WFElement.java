package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;

/**
 * Base of the element types of the engine (process, activity and arrow types), with the meta
 * types that TWFEvents name as their producer and consumer kinds.
 */
public abstract class WFElement {

    /**
     * These equal the database object types, so a producer or consumer kind can be compared with a
     * type read from the database.
     */
    public static final DbObjectTypeEnum METATYPE_PROCESS = DbObjectTypeEnum.ProcessType;
    public static final DbObjectTypeEnum METATYPE_ACTIVITY = DbObjectTypeEnum.ActivityType;
    public static final DbObjectTypeEnum METATYPE_ARROW = DbObjectTypeEnum.ArrowType;
    public static final DbObjectTypeEnum METATYPE_TIMERTYPE = DbObjectTypeEnum.TimerType;

    /** The payload of an event that carries no data. */
    public static final byte[] DEFAULT_BINARY_DATA = new byte[0];

    protected String name;
    protected int type;

    protected WFElement(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * For example, the name "Review" with type 2 gives "Review(2)".
     */
    public String toString() {
        return name + "(" + type + ")";
    }
}
