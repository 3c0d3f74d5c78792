package com.belnonex.iflow.model.workflow;

/**
 * The entries of a document store folder, or one checked-out document.
 */
public interface DMSEntityValue {
}
