package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * Maps a data item of the parent process to one of a sub-process started from a work item;
 * isInput copies the parent's value in at the start, isOutput copies the child's value back at
 * the end.
 */
public class MapElement implements Serializable {

    public String parentItem;
    public boolean isInput;
    public String childItem;
    public boolean isOutput;

    /**
     * The arguments alternate item and flag: the parent item with its input flag, then the child
     * item with its output flag.
     */
    public MapElement(String parentItem, boolean isInput, String childItem, boolean isOutput) {
        this.parentItem = parentItem;
        this.isInput = isInput;
        this.childItem = childItem;
        this.isOutput = isOutput;
    }
}
