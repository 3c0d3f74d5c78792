package com.belnonex.iflow.model.workflow;

/**
 * The process and activity figures of the server.
 */
public interface Dashboard {
}
