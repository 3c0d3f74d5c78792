package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

import java.io.Serializable;

/**
 * A process instance property to set, and its value with the value's data type.
 */
public class ProcessInstanceAVLElement implements Serializable {

    public ProcessInstanceFieldsEnum fieldId;
    public ValueElement ve;

    /**
     * Leaves fieldId and ve null for the caller to fill in.
     */
    public ProcessInstanceAVLElement() {
    }

    /**
     * Keeps the given ValueElement as it is, without copying it.
     */
    public ProcessInstanceAVLElement(ProcessInstanceFieldsEnum fieldId, ValueElement ve) {
        this.fieldId = fieldId;
        this.ve = ve;
    }
}
