package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A form of a node: its name and the path of the form file.
 */
public interface FormRef {

  String getName() throws ModelException;

  String getPath() throws ModelException;
}
