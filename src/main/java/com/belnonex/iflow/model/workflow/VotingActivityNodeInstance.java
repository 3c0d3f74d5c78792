package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

import java.util.Date;

/**
 * The instance of a voting activity node.
 */
public interface VotingActivityNodeInstance extends NodeInstance {

  /** The voting step's due date, or null when it has none. */
  Date getDueDate() throws ModelException;
}
