package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelInternalException;

/**
 * A process data item (UDA) with its current value.
 */
public interface DataItem extends DataItemRef {

  /** The type name of an XML data item. */
  String TYPE_XML = "XML";

  void setValue(String value) throws ModelInternalException;

  void markAsWorkListUDA(boolean isWorkListUDA);

  void markAsReadOnly(boolean isReadOnly);

  void markUdaTracking(boolean isUdaTracking);
}
