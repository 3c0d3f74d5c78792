package com.belnonex.iflow.model.workflow;

/**
 * The Java actions a node or plan runs in order at one point (prologue, epilogue, role).
 */
public interface JavaActionSet {

  /**
   * In the order they run.
   */
  JavaAction[] getJavaActions();
}
