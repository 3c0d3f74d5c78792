package com.belnonex.iflow.gui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A SOAP port of a WSDL service, with the operations of its binding (built by WSDLParser).
 */
public class PortInfo {

  private String name;
  private List operations = new ArrayList();

  PortInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The OperationInfo of each operation of the port's binding. */
  public Iterator getOperations() {
    // The operations come in the order of the binding's operation elements.
    return operations.iterator();
  }

  /**
   * Package-private, so only the parser fills a port.
   */
  void addOperation(OperationInfo operation) {
    operations.add(operation);
  }
}
