package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

import java.io.Serializable;

/**
 * An attribute of the process data set: its name, and its value with the value's data type.
 */
public class AVLElement implements Serializable {

    public String name;
    /**
     * Starts as an empty ValueElement, so a new element has a non-null ve.
     */
    public ValueElement ve = new ValueElement();
}
