package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * The condition of a condition node: the data item its branches test.
 */
public interface ConditionSpec {

  String getConditionAttribute() throws ModelException;
}
