package com.belnonex.iflow.model.workflow;

/**
 * The definition of a process data item (UDA): its name, type and default value.
 */
public interface DataItemRef {

  String getName();

  String getType();

  String getValue();
}
