package com.belnonex.iflow.gui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A service of a WSDL, with its SOAP ports in the WSDL's order (built by WSDLParser).
 */
public class ServiceInfo {

  private String name;
  private List ports = new ArrayList();

  ServiceInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The PortInfo of each SOAP port. */
  public Iterator getPorts() {
    return ports.iterator();
  }

  /**
   * Package-private. WSDLParser adds only the ports that readPort accepted, so no entry is null.
   */
  void addPort(PortInfo port) {
    ports.add(port);
  }
}
