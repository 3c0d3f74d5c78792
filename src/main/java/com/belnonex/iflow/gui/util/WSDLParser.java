package com.belnonex.iflow.gui.util;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a WSDL 1.1 document into its services, SOAP 1.1 ports and operations, each operation
 * with a sample request envelope built from the schema of its input (document or rpc style,
 * literal); and sends a request to a service. Schemas are read from the WSDL's types; imported
 * documents are not fetched.
 */
public class WSDLParser {

  /**
   * Elements are matched by namespace and local name, never by prefix, so any prefix a WSDL
   * chooses works.
   */
  private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
  private static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  /** Nesting at which a (recursive) type stops being expanded in a sample. */
  private static final int MAX_DEPTH = 10;

  /**
   * This is the root of the document being read. A parser keeps per-parse state here, so one
   * instance serves one thread at a time.
   */
  private Element definitions;
  /** The schemas of the types section. */
  private List schemas = new ArrayList();
  /** The namespace prefix given to each namespace in the sample being built. */
  private Map prefixes;

  /**
   * The services of the WSDL at the URL, in the document's order (a synchronized list), each
   * with its SOAP 1.1 ports; ports of other bindings are left out.
   */
  public List parseWSDL(String wsdlUrl) throws Exception {
    Log.println(2, "WSDLParser.parseWSDL " + wsdlUrl);
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getNamespaceURI, getLocalName and lookupNamespaceURI,
    // which all matching relies on.
    dbf.setNamespaceAware(true);
    dbf.setExpandEntityReferences(false);
    // Any DOCTYPE makes the parse fail. setFeature throws ParserConfigurationException if the
    // parser in use does not know this feature.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    InputStream in = new URL(wsdlUrl).openStream();
    Document doc;
    try {
      // The URL is passed as system id, so relative references resolve against it.
      doc = dbf.newDocumentBuilder().parse(in, wsdlUrl);
    }
    finally {
      in.close();
    }
    definitions = doc.getDocumentElement();
    if (!isA(definitions, WSDL_NS, "definitions")) {
      ModelException me = new ModelException(19508L, "not a WSDL 1.1 document: " + wsdlUrl);
      Log.println(0, "WSDLParser.parseWSDL: " + me);
      throw me;
    }
    // Every schema of every types element is gathered before ports are read, because the samples
    // look up declarations in them.
    List types = children(definitions, WSDL_NS, "types");
    for (int i = 0; i < types.size(); i++) {
      schemas.addAll(children((Element) types.get(i), XSD_NS, "schema"));
    }
    // Only the list is synchronized; the ServiceInfo objects in it are not.
    List services = Collections.synchronizedList(new ArrayList());
    List svcElements = children(definitions, WSDL_NS, "service");
    for (int i = 0; i < svcElements.size(); i++) {
      Element svc = (Element) svcElements.get(i);
      ServiceInfo service = new ServiceInfo(svc.getAttribute("name"));
      List ports = children(svc, WSDL_NS, "port");
      for (int j = 0; j < ports.size(); j++) {
        PortInfo port = readPort((Element) ports.get(j));
        // A service whose ports are all dropped is still listed, with no ports.
        if (port != null) service.addPort(port);
      }
      services.add(service);
    }
    return services;
  }

  /**
   * Posts the SOAP request to the endpoint and returns the response envelope. User and password,
   * when a user is given, go as HTTP basic authentication; the proxy is used when its host and
   * port are given, else the JVM's proxy settings are. A SOAP fault or another HTTP error is
   * thrown.
   *
   * @param clientHost the name of this host; basic authentication does not use it
   */
  public String invokeService(String soapAction, String endpoint, String request, String user, String password,
                              String clientHost, String proxyHost, String proxyPort) throws Exception {
    Log.println(2, "WSDLParser.invokeService " + endpoint + " from " + clientHost);
    URL url = new URL(endpoint);
    HttpURLConnection con;
    // The proxy needs both host and port non-empty; otherwise openConnection uses the JVM's
    // default proxy selection.
    if (proxyHost != null && proxyHost.length() > 0 && proxyPort != null && proxyPort.length() > 0) {
      // The port is trimmed before parsing, e.g. " 8080" gives 8080. A non-number throws
      // NumberFormatException.
      con = (HttpURLConnection) url.openConnection(
          new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort.trim()))));
    } else {
      con = (HttpURLConnection) url.openConnection();
    }
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    // The action goes in quotes; a null action is sent as "" (an empty quoted action).
    con.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
    if (user != null && user.length() > 0) {
      // A null password counts as empty, e.g. user "a" gives "a:" before Base64.
      String credentials = user + ":" + (password == null ? "" : password);
      con.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    // The body is written as UTF-8 to match the Content-Type charset.
    OutputStream out = con.getOutputStream();
    try {
      out.write(request.getBytes(StandardCharsets.UTF_8));
    }
    finally {
      out.close();
    }
    // From status 400 on, getInputStream throws, so the error stream is read instead.
    int status = con.getResponseCode();
    InputStream in = (status >= 400) ? con.getErrorStream() : con.getInputStream();
    // getErrorStream gives null when there is no body; that becomes an empty response.
    String response = (in == null) ? "" : read(in);
    if (status >= 400) {
      // a SOAP fault comes with status 500 and a Fault in the body
      boolean fault = response.indexOf("Fault") >= 0;
      // The body goes into the message only when it holds "Fault", so a SOAP fault's detail
      // reaches the user.
      ModelException me = new ModelException(fault ? 10240L : 19508L,
          new Exception("HTTP " + status + " " + con.getResponseMessage() + (fault ? ": " + response : "")));
      Log.println(0, "WSDLParser.invokeService: " + me);
      throw me;
    }
    return response;
  }

  /**
   * Reads to the end and decodes as UTF-8, whatever charset the response declares. The stream is
   * closed even when reading fails.
   */
  private static String read(InputStream in) throws Exception {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) != -1) buf.write(b, 0, n);
      return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
    finally {
      in.close();
    }
  }

  /** A port with a SOAP 1.1 address and binding, or null for another kind of port. */
  private PortInfo readPort(Element portEl) {
    Element address = first(portEl, SOAP_NS, "address");
    Element binding = named(WSDL_NS, "binding", portEl.getAttribute("binding"));
    // Any of these missing means the port is not SOAP 1.1, and it is skipped.
    if (address == null || binding == null || first(binding, SOAP_NS, "binding") == null) return null;
    // This is the default for operations that set no style. If empty, it counts as document, since
    // only "rpc" selects rpc.
    String style = first(binding, SOAP_NS, "binding").getAttribute("style");
    // portType may be null; inputMessage then gives null and the sample body has no parts.
    Element portType = named(WSDL_NS, "portType", binding.getAttribute("type"));
    PortInfo port = new PortInfo(portEl.getAttribute("name"));
    List ops = children(binding, WSDL_NS, "operation");
    for (int i = 0; i < ops.size(); i++) {
      Element bop = (Element) ops.get(i);
      String name = bop.getAttribute("name");
      Element soapOp = first(bop, SOAP_NS, "operation");
      // An operation without soap:operation gets an empty SOAPAction.
      String action = (soapOp == null) ? "" : soapOp.getAttribute("soapAction");
      String opStyle = (soapOp == null || soapOp.getAttribute("style").length() == 0) ? style : soapOp.getAttribute("style");
      Element input = first(bop, WSDL_NS, "input");
      Element body = (input == null) ? null : first(input, SOAP_NS, "body");
      // Only rpc style uses this namespace, for the wrapper element.
      String bodyNs = (body == null) ? "" : body.getAttribute("namespace");
      Element message = inputMessage(portType, name);
      port.addOperation(new OperationInfo(name, action, address.getAttribute("location"),
          sampleRequest(name, "rpc".equals(opStyle), bodyNs, message)));
    }
    return port;
  }

  /** The message of the operation's input in the port type. */
  private Element inputMessage(Element portType, String operation) {
    if (portType == null) return null;
    List ops = children(portType, WSDL_NS, "operation");
    for (int i = 0; i < ops.size(); i++) {
      Element op = (Element) ops.get(i);
      // The first operation of that name with an input wins, so overloaded names all get the first
      // one's message.
      if (op.getAttribute("name").equals(operation) && first(op, WSDL_NS, "input") != null) {
        return named(WSDL_NS, "message", first(op, WSDL_NS, "input").getAttribute("message"));
      }
    }
    return null;
  }

  /**
   * The envelope of a request: for the document style the element of each part, for the rpc style
   * an element named after the operation (in the body's namespace) holding one element per part.
   */
  private String sampleRequest(String operation, boolean rpc, String bodyNs, Element message) {
    // Prefixes restart for every operation, so each envelope declares only the namespaces it uses.
    prefixes = new HashMap();
    StringBuffer body = new StringBuffer();
    List parts = (message == null) ? new ArrayList() : children(message, WSDL_NS, "part");
    // Six spaces put content one level inside soapenv:Body, which is indented three.
    String indent = "      ";
    if (rpc) {
      // The wrapper is qualified first, so a given body namespace always takes the prefix ns.
      body.append(indent).append('<').append(qname(bodyNs, operation)).append(">\n");
    }
    for (int i = 0; i < parts.size(); i++) {
      Element part = (Element) parts.get(i);
      // A part names either a schema element or a type. With neither, no complex type is found and
      // the part becomes a "?" leaf.
      if (part.getAttribute("element").length() > 0) {
        String[] q = resolve(part, part.getAttribute("element"));
        Element decl = schemaChild("element", q[0], q[1]);
        // Top-level elements are always qualified, hence true. An element the schemas do not
        // declare is left out.
        if (decl != null) sampleElement(body, decl, q[0], true, rpc ? indent + "   " : indent, 0);
      } else {
        String[] type = resolve(part, part.getAttribute("type"));
        String tag = part.getAttribute("name");
        // A type part is written unqualified, named after the part.
        sampleOfType(body, rpc ? indent + "   " : indent, tag, type, 0);
      }
    }
    if (rpc) {
      body.append(indent).append("</").append(qname(bodyNs, operation)).append(">\n");
    }
    // The envelope is built after the body because the prefixes are known only once the body is
    // written.
    StringBuffer env = new StringBuffer();
    env.append("<soapenv:Envelope xmlns:soapenv=\"").append(ENV_NS).append('"');
    // Sorting fixes the order of the xmlns attributes instead of leaving it to the HashMap.
    List namespaces = new ArrayList(prefixes.keySet());
    Collections.sort(namespaces);
    for (int i = 0; i < namespaces.size(); i++) {
      env.append(" xmlns:").append(prefixes.get(namespaces.get(i))).append("=\"").append(namespaces.get(i)).append('"');
    }
    env.append(">\n   <soapenv:Header/>\n   <soapenv:Body>\n").append(body).append("   </soapenv:Body>\n</soapenv:Envelope>");
    return env.toString();
  }

  /** A sample of the declared element: a "?" value, or its child elements. */
  private void sampleElement(StringBuffer b, Element decl, String ns, boolean qualified, String indent, int depth) {
    // A ref leads to a top-level element, which is always qualified and has no ref itself.
    if (decl.getAttribute("ref").length() > 0) {
      String[] q = resolve(decl, decl.getAttribute("ref"));
      Element target = schemaChild("element", q[0], q[1]);
      if (target != null) sampleElement(b, target, q[0], true, indent, depth);
      return;
    }
    // Unqualified local elements are written without a prefix.
    String tag = qualified ? qname(ns, decl.getAttribute("name")) : decl.getAttribute("name");
    // An inline complexType is used before a type attribute.
    Element inline = first(decl, XSD_NS, "complexType");
    if (inline != null) {
      sampleComplex(b, indent, tag, inline, ns, depth);
    } else if (decl.getAttribute("type").length() > 0) {
      sampleOfType(b, indent, tag, resolve(decl, decl.getAttribute("type")), depth);
    } else {
      // An element with neither inline type nor type attribute becomes a "?" leaf.
      b.append(indent).append('<').append(tag).append(">?</").append(tag).append(">\n");
    }
  }

  /** A sample of an element of the named type: a complex type gives its child elements. */
  private void sampleOfType(StringBuffer b, String indent, String tag, String[] type, int depth) {
    // Built-in XSD types and simple types are leaves; only a named complexType found in the
    // schemas is expanded.
    Element complex = XSD_NS.equals(type[0]) ? null : schemaChild("complexType", type[0], type[1]);
    if (complex != null) {
      sampleComplex(b, indent, tag, complex, type[0], depth);
    } else {
      b.append(indent).append('<').append(tag).append(">?</").append(tag).append(">\n");
    }
  }

  private void sampleComplex(StringBuffer b, String indent, String tag, Element complex, String ns, int depth) {
    List elements = new ArrayList();
    collectElements(complex, elements, 0);
    // Stops recursive types, e.g. a type containing itself gives ten expanded levels, then a "?"
    // leaf. A type with no child elements is a leaf too.
    if (elements.isEmpty() || depth >= MAX_DEPTH) {
      b.append(indent).append('<').append(tag).append(">?</").append(tag).append(">\n");
      return;
    }
    b.append(indent).append('<').append(tag).append(">\n");
    // The form default comes from the schema holding the complex type, which may differ from the
    // element's own schema.
    Element schema = schemaOf(complex);
    boolean qualified = schema != null && "qualified".equals(schema.getAttribute("elementFormDefault"));
    for (int i = 0; i < elements.size(); i++) {
      Element child = (Element) elements.get(i);
      boolean q = qualified || "qualified".equals(child.getAttribute("form"));
      // Children take the namespace passed in: the named type's, or the enclosing element's for an
      // inline type.
      sampleElement(b, child, ns, q, indent + "   ", depth + 1);
    }
    b.append(indent).append("</").append(tag).append(">\n");
  }

  /** The element declarations of a complex type's groups, also those of a type it extends. */
  private void collectElements(Element parent, List out, int depth) {
    // depth bounds the nesting of groups and base types, so a base chain that loops ends after
    // MAX_DEPTH steps.
    for (Node n = parent.getFirstChild(); n != null && depth < MAX_DEPTH; n = n.getNextSibling()) {
      // Annotations, attributes and other XSD kinds fall through the checks below and add nothing.
      if (!(n instanceof Element) || !XSD_NS.equals(n.getNamespaceURI())) continue;
      Element e = (Element) n;
      String local = e.getLocalName();
      // Every branch of a choice is listed, so a sample shows all alternatives together.
      if (local.equals("element")) {
        out.add(e);
      } else if (local.equals("sequence") || local.equals("all") || local.equals("choice")
          || local.equals("complexContent")) {
        collectElements(e, out, depth + 1);
      } else if (local.equals("extension") || local.equals("restriction")) {
        // An extension lists the base's elements first, then its own. A restriction restates its
        // content, so only its own elements are taken.
        String[] base = resolve(e, e.getAttribute("base"));
        Element baseType = XSD_NS.equals(base[0]) ? null : schemaChild("complexType", base[0], base[1]);
        if (baseType != null && local.equals("extension")) collectElements(baseType, out, depth + 1);
        collectElements(e, out, depth + 1);
      }
    }
  }

  /** The prefixed name of a local name in a namespace, the prefix ns, ns1, ... given on first use. */
  private String qname(String ns, String local) {
    if (ns == null || ns.length() == 0) return local;
    String prefix = (String) prefixes.get(ns);
    if (prefix == null) {
      // The first namespace gets ns, later ones ns1, ns2, ...; e.g. with one entry already, the
      // next is ns1.
      prefix = (prefixes.isEmpty()) ? "ns" : "ns" + prefixes.size();
      prefixes.put(ns, prefix);
    }
    return prefix + ":" + local;
  }

  /** {namespace, local name} of a QName written in the context of the element. */
  private static String[] resolve(Element context, String qname) {
    // No prefix looks up the default namespace. An undeclared prefix gives "", e.g. "xsd:string"
    // with xsd bound to XSD_NS gives {XSD_NS, "string"}.
    int colon = qname.indexOf(':');
    String prefix = (colon < 0) ? null : qname.substring(0, colon);
    String ns = context.lookupNamespaceURI(prefix);
    return new String[] {ns == null ? "" : ns, qname.substring(colon + 1)};
  }

  /** The top-level schema declaration of that kind, namespace and name. */
  private Element schemaChild(String kind, String ns, String name) {
    for (int i = 0; i < schemas.size(); i++) {
      Element schema = (Element) schemas.get(i);
      // A schema without targetNamespace holds declarations of the "" namespace. The first match
      // in document order wins.
      if (!ns.equals(schema.getAttribute("targetNamespace"))) continue;
      List decls = children(schema, XSD_NS, kind);
      for (int j = 0; j < decls.size(); j++) {
        if (((Element) decls.get(j)).getAttribute("name").equals(name)) return (Element) decls.get(j);
      }
    }
    return null;
  }

  private static Element schemaOf(Element e) {
    Node n = e;
    while (n != null && !(n instanceof Element && isA((Element) n, XSD_NS, "schema"))) n = n.getParentNode();
    return (Element) n;
  }

  /** The WSDL definition of that kind named by the QName (the target namespace is not compared). */
  private Element named(String ns, String kind, String qname) {
    // Only the local part is compared, e.g. "tns:Foo" and "Foo" both find name="Foo". The first
    // match wins.
    String local = qname.substring(qname.indexOf(':') + 1);
    List all = children(definitions, ns, kind);
    for (int i = 0; i < all.size(); i++) {
      if (((Element) all.get(i)).getAttribute("name").equals(local)) return (Element) all.get(i);
    }
    return null;
  }

  private static boolean isA(Element e, String ns, String local) {
    return ns.equals(e.getNamespaceURI()) && local.equals(e.getLocalName());
  }

  private static List children(Element parent, String ns, String local) {
    List list = new ArrayList();
    // Direct children only, in document order.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && isA((Element) n, ns, local)) list.add(n);
    }
    return list;
  }

  private static Element first(Element parent, String ns, String local) {
    List list = children(parent, ns, local);
    return list.isEmpty() ? null : (Element) list.get(0);
  }
}
