package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * One sort order of a list on a list field (a ListFieldsEnum id). The sequence places it among the
 * field and UDA sort orders of the list; it is 0, the first, unless set.
 */
public class OrderByElement implements Serializable {

    public int fieldId;
    public boolean ascending;
    /**
     * Stays 0 until setSequence is called. A list whose sort orders were never numbered has them
     * all in first place.
     */
    private int sequence = 0;

    /**
     * fieldId is a plain int and is not checked against ListFieldsEnum here.
     */
    public OrderByElement(int fieldId, boolean ascending) {
        this.fieldId = fieldId;
        this.ascending = ascending;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
