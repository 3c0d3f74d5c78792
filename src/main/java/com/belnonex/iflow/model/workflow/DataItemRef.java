package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

import org.w3c.dom.Document;

/**
 * The definition of a process data item (UDA): its name, type and default value, and its
 * flags (read-only, shown in work lists, tracked) and analytics settings.
 */
public interface DataItemRef {

  String getName();

  String getType();

  /**
   * The default value as a string, whatever the type.
   */
  String getValue();

  boolean getDimension() throws ModelException;

  boolean getMeasure() throws ModelException;

  boolean isReadOnly() throws ModelException;

  boolean isWorkListUDA() throws ModelException;

  boolean isUdaTracking() throws ModelException;

  String getCubeNames() throws ModelException;

  String getAggregates() throws ModelException;

  Document getExtendedAttributes() throws ModelException;
}
