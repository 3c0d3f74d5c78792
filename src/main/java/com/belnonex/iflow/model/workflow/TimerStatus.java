package com.belnonex.iflow.model.workflow;

/**
 * The state of one running timer of a process or node instance.
 */
public interface TimerStatus {
}
