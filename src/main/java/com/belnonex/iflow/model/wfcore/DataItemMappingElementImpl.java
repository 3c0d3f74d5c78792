package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;

/**
 * One data mapping of a sub-process or chained-process node. The parent's item is always copied
 * to the child's item when the child starts (input); an output mapping also copies it back when
 * the child completes.
 */
public class DataItemMappingElementImpl implements DataItemMappingElement {

  private DataMappingElement _element;

  DataItemMappingElementImpl(DataMappingElement element) {
    _element = element;
  }

  public String getParentDataItemName() {
    // The source is the parent's side and the target the child's.
    return _element.sourceDataSetElementName;
  }

  public String getChildDataItemName() {
    return _element.targetDataSetElementName;
  }

  public boolean isInput() {
    // Every mapping copies in, so only the output direction varies.
    return true;
  }

  public boolean isOutput() {
    // Set when the child's item is also copied back to the parent.
    return _element.fromTarget;
  }
}
