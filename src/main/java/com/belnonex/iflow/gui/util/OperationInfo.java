package com.belnonex.iflow.gui.util;

/**
 * An operation of a SOAP port: where and how it is called, and a sample request message with
 * the elements its input takes (built by WSDLParser).
 */
public class OperationInfo {

  private String name;
  private String soapActionURI;
  private String targetURL;
  private String requestSoapMessage;

  /**
   * Package-private, so only WSDLParser builds these. No setter exists, so the values never change
   * after construction.
   */
  OperationInfo(String name, String soapActionURI, String targetURL, String requestSoapMessage) {
    this.name = name;
    this.soapActionURI = soapActionURI;
    this.targetURL = targetURL;
    this.requestSoapMessage = requestSoapMessage;
  }

  public String getName() {
    return name;
  }

  /** The SOAPAction header of the call; "" when the binding gives none. */
  public String getSoapActionURI() {
    return soapActionURI;
  }

  /** The endpoint address of the port. */
  public String getTargetURL() {
    return targetURL;
  }

  /** A SOAP 1.1 envelope holding the operation's input, each value "?". */
  public String getRequestSoapMessage() {
    return requestSoapMessage;
  }
}
