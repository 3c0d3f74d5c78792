package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * One sort order of a list on a user defined attribute of the given data type. The sequence places
 * it among the field and UDA sort orders of the list; it is 0, the first, unless set.
 */
public class UdaOrderByElement implements Serializable {

    public String name;
    public int type;
    public boolean ascending;
    /**
     * Stays 0 until set, so unnumbered sort orders share first place with field sort orders whose
     * sequence is also 0.
     */
    private int sequence = 0;

    /**
     * type is a plain int data type code and is not checked here.
     */
    public UdaOrderByElement(String name, int type, boolean ascending) {
        this.name = name;
        this.type = type;
        this.ascending = ascending;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
