package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A trigger of a plan (type 0, starts a process) or of a node (type 1).
 */
public interface TriggerDef {

  long getId();

  String getName() throws ModelException;

  void setName(String name) throws ModelException;

  /** The event the trigger takes and what it does with it, as XML; null for none. */
  String getDefinition() throws ModelException;

  void setDefinition(String definition) throws ModelException;
}
