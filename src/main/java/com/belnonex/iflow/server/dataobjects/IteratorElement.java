package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

import java.io.Serializable;

/**
 * One row of a list iterator: the values of the projected columns, in projection order.
 */
public class IteratorElement implements Serializable {

    /**
     * values[i] belongs to the i-th projected column. The constructor keeps the caller's array
     * itself, not a copy.
     */
    public ValueElement[] values;

    public IteratorElement(ValueElement[] values) {
        this.values = values;
    }
}
