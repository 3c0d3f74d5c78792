package com.belnonex.iflow.model.workflow;

/**
 * The client's access to the document store.
 */
public interface DMS {
}
