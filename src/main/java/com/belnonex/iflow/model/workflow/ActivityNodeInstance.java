package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

import java.util.Date;

/**
 * The instance of an activity (work step) node.
 */
public interface ActivityNodeInstance extends NodeInstance {

  /** The work step's due date, or null when it has none. */
  Date getDueDate() throws ModelException;
}
