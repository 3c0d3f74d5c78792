package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;

/**
 * One task of a work list: an activity instance waiting for its assignee.
 */
public interface WorkItem {

  long getId();

  void setName(String name) throws ModelInternalException;

  String getAssignee();

  /**
   * The node instance id and getAssignee() are the pair that equals(long, String) compares
   * against.
   */
  long getNodeInstanceId();

  /** True when this item is the one of that node instance held by that assignee. */
  boolean equals(long nodeInstanceId, String assignee);

  /** The names of the arrows the assignee may choose to complete the item. */
  String[] getChoices() throws ModelException;

  /** Completes the item along the arrow of that name. */
  void makeChoice(String choice) throws ModelException;
}
