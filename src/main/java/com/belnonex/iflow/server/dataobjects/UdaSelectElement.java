package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * One condition of a list filter on a user defined attribute: its name, its data type, an SQL
 * operator and the value text as it goes into the query.
 */
public class UdaSelectElement implements Serializable {

    public String name;
    public int type;
    public String operation;
    public String value;

    /**
     * value stays text whatever the data type, so it must already be written in the form the query
     * needs for that type.
     */
    public UdaSelectElement(String name, int type, String operation, String value) {
        this.name = name;
        this.type = type;
        this.operation = operation;
        this.value = value;
    }
}
