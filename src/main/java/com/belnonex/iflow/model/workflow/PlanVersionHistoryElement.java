package com.belnonex.iflow.model.workflow;

/**
 * One version in the version history of a plan.
 */
public interface PlanVersionHistoryElement {
}
