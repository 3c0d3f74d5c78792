package com.belnonex.iflow.model.workflow;

/**
 * Prepares and starts a new process instance of a plan.
 */
public interface ProcessInstantiator {
}
