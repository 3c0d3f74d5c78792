package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * One condition of a list filter: a list field (a ListFieldsEnum id), an SQL operator and the
 * value text as it goes into the query.
 */
public class SelectElement implements Serializable {

    public int fieldId;
    public String operation;
    public String value;

    /**
     * Leaves fieldId 0 and operation and value null until they are set.
     */
    public SelectElement() {
    }

    /**
     * value is text that goes into the query, so it must already be written the way the operator
     * expects it.
     */
    public SelectElement(int fieldId, String operation, String value) {
        this.fieldId = fieldId;
        this.operation = operation;
        this.value = value;
    }
}
