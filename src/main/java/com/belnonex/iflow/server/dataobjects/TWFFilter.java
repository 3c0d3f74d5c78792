package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * A list query in ids: the conditions, the projected fields and the sort orders.
 */
public class TWFFilter implements Serializable {

    /**
     * A new filter has all three arrays null.
     */
    public SelectElement[] select;
    public int[] project;
    public OrderByElement[] orderBy;
}
