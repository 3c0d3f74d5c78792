package com.belnonex.iflow.common;

import java.io.Serializable;

/**
 * An activation or deactivation of one activity instance, made during an edit.
 */
public class ActDeactStateStruct implements Serializable {

    /**
     * The activity instance that was activated or deactivated.
     */
    public long actInstId;

    /** The history event code of the change. */
    public int state;

    /** "__EditActivate" or "__EditDeActivate". */
    public String eventType;
}
