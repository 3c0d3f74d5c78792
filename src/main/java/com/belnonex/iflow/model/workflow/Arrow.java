package com.belnonex.iflow.model.workflow;

/**
 * An arrow (transition) between two nodes of a plan.
 */
public interface Arrow {
}
