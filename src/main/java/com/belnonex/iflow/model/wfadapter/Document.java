package com.belnonex.iflow.model.wfadapter;

/**
 * A document of the document store.
 */
public interface Document extends DMSObject {
}
