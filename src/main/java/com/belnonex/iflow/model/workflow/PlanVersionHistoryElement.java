package com.belnonex.iflow.model.workflow;

/**
 * One version in the version history of a plan.
 */
public interface PlanVersionHistoryElement {

  long getPlanId();

  /**
   * Together with getMinorVersion this forms the version, e.g. 2 and 1 give "2.1" in the form
   * getParentVersion uses.
   */
  int getMajorVersion();

  int getMinorVersion();

  /** The version this one was made from, as "major.minor"; null for a first version. */
  String getParentVersion();

  String getOwner();

  /** In milliseconds since 1970. */
  long getCreationTime();

  String getVersionComment();

  /** A ProcessDefinitionStatesEnum value. */
  int getState();
}
