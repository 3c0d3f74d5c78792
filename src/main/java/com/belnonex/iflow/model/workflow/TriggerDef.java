package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A trigger of a plan (type 0, starts a process) or of a node (type 1).
 */
public interface TriggerDef {

  long getId();

  String getName() throws ModelException;

  void setName(String name) throws ModelException;
}
