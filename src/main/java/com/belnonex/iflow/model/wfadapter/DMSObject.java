package com.belnonex.iflow.model.wfadapter;

/**
 * An object of the document store: a folder or a document.
 */
public interface DMSObject {

    /** Returns the name of the object. */
    String getName();

    /** Returns the path of the object. */
    String getPath();
}
