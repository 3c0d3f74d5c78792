package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A timer of a plan or node: its name, description, id and type (0 to 4; 2 and 3 repeat).
 */
public interface TimerDef {

  String getName() throws ModelException;

  String getDescription() throws ModelException;

  long getId() throws ModelException;

  int getType() throws ModelException;
}
