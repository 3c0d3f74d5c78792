package com.belnonex.iflow.server.impl.actions;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.gui.util.OperationInfo;
import com.belnonex.iflow.gui.util.PortInfo;
import com.belnonex.iflow.gui.util.ServiceInfo;
import com.belnonex.iflow.gui.util.WSDLParser;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.Context;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The built-in plan actions (gui.actioneditor.ActionEditorImpl.BUILT_IN_ACTIONS): Java actions
 * whose method names their type and whose arguments are what their editor writes, literal texts
 * and, last or next to last, the enactment context `sec`. They read and set the data items of
 * the context's process instance.
 * <p>
 * A mapping is the XML &lt;UDANames&gt;&lt;UDAName name=".." type=".." value="xpath"/&gt;..:
 * each data item named takes the string value of its XPath on a document; a prefix in an XPath
 * is any prefix the document declares.
 */
public class BuiltInActions {

    private static DebugLog dLog = new DebugLog("BuiltInActions");

    /** The response data item of a remote command that is sent without waiting for an answer. */
    private static final String NO_WAIT = "DO NOT WAIT FOR RETURN";
    /** Milliseconds a remote command waits to connect and for each part of its answer. */
    private static final int SOCKET_TIMEOUT = 60000;

    /**
     * Sets the data items of the mapping from the XML document that the source data item holds.
     *
     * @throws ServerOperationFailed 10017 for a source that is no XML, 10421 for a bad mapping
     */
    public static void evaluateXPathToUDA(String sourceUda, String mappingXml, ServerEnactmentContextImpl sec)
            throws ServerOperationFailed {
        LegacyIEC iec = new LegacyIEC(sec);
        // The source is parsed with code 10017, so an error in the source XML is distinct from an
        // error in the mapping, which is 10421.
        mapToDataItems(parse(iec.getProcessAttribute(sourceUda), 10017), mappingXml, iec);
    }

    /**
     * Sends the command data item's value, then the input when there is one (after a space), as
     * one line to the host's port; unless the response data item is "DO NOT WAIT FOR RETURN",
     * closes the sending side and puts all that comes back, trimmed, into that data item.
     *
     * @throws ServerOperationFailed 19405 when the exchange fails
     */
    public static void executeRemoteCommand(String commandUda, String input, String host, String port,
                                            String responseUda, ServerEnactmentContextImpl sec)
            throws ServerOperationFailed {
        LegacyIEC iec = new LegacyIEC(sec);
        // An empty input adds no space. For example, command value "status" with input "all" sends
        // "status all\n", and with input "" sends "status\n".
        String line = iec.getProcessAttribute(commandUda) + (input.length() > 0 ? " " + input : "") + "\n";
        // An empty response data item also means the command does not wait.
        boolean wait = responseUda.length() > 0 && !responseUda.equals(NO_WAIT);
        String answer;
        Socket s = new Socket();
        try {
            try {
                // The port text is trimmed before parsing. A non-numeric port throws
                // NumberFormatException, which is reported as 19405 like any other failure of the
                // exchange.
                s.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), SOCKET_TIMEOUT);
                // This limits each read of the answer, not the whole exchange, so a peer that
                // keeps sending slowly can hold the call longer than the timeout.
                s.setSoTimeout(SOCKET_TIMEOUT);
                OutputStream out = s.getOutputStream();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // This return still runs the finally block, so the socket is closed and no data
                // item is set.
                if (!wait)
                    return;
                // Shutting down the output gives the peer end of stream on the request.
                // readAllBytes then returns only when the peer closes its side or the read times
                // out.
                s.shutdownOutput();
                answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            } finally {
                s.close();
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(19405, e, host + ":" + port);
            dLog.prn(0, "executeRemoteCommand: " + sof);
            throw sof;
        }
        // This is set outside the try, so a failure to store the answer is reported by
        // setProcessAttribute itself rather than as 19405.
        iec.setProcessAttribute(responseUda, "String", answer);
    }

    /**
     * Posts the SOAP request that the request data item holds to the operation of the WSDL's port
     * and puts the response envelope into the response data item.
     *
     * @throws ServerOperationFailed 19508 for a WSDL that cannot be read or lacks the operation,
     *         10240 for a SOAP fault, 19405 for another failure of the call
     */
    public static void invokeWebService(String wsdl, String operation, String port, String requestUda,
                                        String responseUda, ServerEnactmentContextImpl sec)
            throws ServerOperationFailed {
        LegacyIEC iec = new LegacyIEC(sec);
        // No service name is passed, so the operation is looked up in every service of the WSDL.
        OperationInfo op = operation(wsdl, null, port, operation);
        // The request goes without a user or password.
        String response = post(op.getSoapActionURI(), op.getTargetURL(), iec.getProcessAttribute(requestUda), "", "");
        iec.setProcessAttribute(responseUda, "String", response);
    }

    /**
     * Calls an operation of a web service and sets the data items of the mapping from the response.
     * The request is the request data item's value, or when none is named the request message with
     * its placeholders filled: {{Field u}} the XML-escaped value of data item u, {{Xml u}} its
     * value as it is, {{Js e}} the XML-escaped value of the body script e, {{JsXml e}} that value
     * as it is. The endpoint and SOAP action are those of the parameters XML
     * (&lt;WebSerice&gt;&lt;Parameters&gt;&lt;SoapAction/&gt;&lt;ServiceEndPointURL/&gt;..), where empty those of the
     * WSDL. A user, when given, goes as HTTP basic authentication. Attachments are not sent.
     *
     * @throws ServerOperationFailed 19508 for a WSDL that cannot be read or lacks the operation,
     *         10240 for a SOAP fault, 19405 for another failure of the call, 10017 for a response that is no XML, 10421 for a bad mapping
     */
    public static void callWebService(String wsdl, String service, String port, String operation, String requestUda,
                                      String requestMsg, String mappingXml, String attachments, String user,
                                      String password, ServerEnactmentContextImpl sec, String params)
            throws ServerOperationFailed {
        LegacyIEC iec = new LegacyIEC(sec);
        // The parameters XML is parsed with code 10421. A params value that is not XML fails
        // before the WSDL is read.
        Element p = parse(params, 10421).getDocumentElement();
        String soapAction = parameter(p, "SoapAction");
        String endpoint = parameter(p, "ServiceEndPointURL");
        // A given endpoint means the WSDL is never read and the SOAP action comes only from the
        // parameters, possibly empty. An empty endpoint takes both values from the WSDL, which
        // replaces any SoapAction that was given.
        if (endpoint.length() == 0) {
            OperationInfo op = operation(wsdl, service, port, operation);
            endpoint = op.getTargetURL();
            soapAction = op.getSoapActionURI();
        }
        // A named request data item takes precedence, and requestMsg is then not filled, so none
        // of its scripts run.
        String request = requestUda.length() > 0 ? iec.getProcessAttribute(requestUda) : fill(requestMsg, iec, sec);
        String response = post(soapAction, endpoint, request, user, password);
        mapToDataItems(parse(response, 10017), mappingXml, iec);
    }

    /** The operation of the port (of the service, if named) of the WSDL. */
    private static OperationInfo operation(String wsdl, String service, String port, String operation)
            throws ServerOperationFailed {
        // services is a raw List of ServiceInfo, and each port and operation iterator yields
        // PortInfo and OperationInfo.
        List services;
        try {
            services = new WSDLParser().parseWSDL(wsdl);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(19508, e, wsdl);
            dLog.prn(0, "operation: " + sof);
            throw sof;
        }
        for (int i = 0; i < services.size(); i++) {
            ServiceInfo si = (ServiceInfo) services.get(i);
            // A null or empty service name matches every service.
            if (service != null && service.length() > 0 && !service.equals(si.getName()))
                continue;
            for (Iterator ports = si.getPorts(); ports.hasNext();) {
                PortInfo pi = (PortInfo) ports.next();
                // An empty port name matches every port. The first operation with the exact name,
                // in WSDL order, wins.
                if (port.length() > 0 && !port.equals(pi.getName()))
                    continue;
                for (Iterator ops = pi.getOperations(); ops.hasNext();) {
                    OperationInfo oi = (OperationInfo) ops.next();
                    if (oi.getName().equals(operation))
                        return oi;
                }
            }
        }
        // This is reached when no service and port pair has the operation. It uses the same code
        // as an unreadable WSDL.
        ServerOperationFailed sof = new ServerOperationFailed(19508, wsdl + " " + port + "." + operation);
        dLog.prn(0, "operation: " + sof);
        throw sof;
    }

    private static String post(String soapAction, String endpoint, String request, String user, String password)
            throws ServerOperationFailed {
        try {
            return new WSDLParser().invokeService(soapAction, endpoint, request, user, password, "localhost", null,
                    null);
        } catch (Exception e) {
            // Only a ModelException with code 10240 keeps that code as a SOAP fault. Every other
            // failure becomes 19405 with the endpoint.
            ServerOperationFailed sof = new ServerOperationFailed(
                    e instanceof ModelException && ((ModelException) e).getErrorCode() == 10240 ? 10240 : 19405, e,
                    endpoint);
            dLog.prn(0, "post: " + sof);
            throw sof;
        }
    }

    /** The request message with its placeholders filled. */
    private static String fill(String msg, LegacyIEC iec, ServerEnactmentContextImpl sec)
            throws ServerOperationFailed {
        StringBuffer b = new StringBuffer();
        int pos = 0, start;
        // Placeholders do not nest: the first "}}" after "{{" ends the tag.
        while ((start = msg.indexOf("{{", pos)) >= 0) {
            int end = msg.indexOf("}}", start);
            // A "{{" without a closing "}}" stops the scan, and the rest of the message, that "{{"
            // included, is appended as it is.
            if (end < 0)
                break;
            b.append(msg.substring(pos, start));
            // The tag text is trimmed. For example, "{{ Field  total }}" gives kind "Field" and
            // arg "total".
            String tag = msg.substring(start + 2, end).trim();
            int space = tag.indexOf(' ');
            String kind = space < 0 ? tag : tag.substring(0, space);
            // A tag without a space gets an empty arg, so "{{Field}}" reads the data item named
            // "".
            String arg = space < 0 ? "" : tag.substring(space + 1).trim();
            if (kind.equals("Field"))
                b.append(DOMUtils.xmlEscape(iec.getProcessAttribute(arg)));
            else if (kind.equals("Xml"))
                b.append(iec.getProcessAttribute(arg));
            else if (kind.equals("Js"))
                b.append(DOMUtils.xmlEscape(script(arg, sec)));
            else if (kind.equals("JsXml"))
                b.append(script(arg, sec));
            else
                b.append(msg.substring(start, end + 2));
            // Scanning resumes after the tag, so text produced by a value or a script is never
            // scanned again for placeholders.
            pos = end + 2;
        }
        return b.append(msg.substring(pos)).toString();
    }

    /** The script's value as JavaScript writes it (6, not 6.0). */
    private static String script(String script, ServerEnactmentContextImpl sec) throws ServerOperationFailed {
        // Each placeholder runs its own evaluateScript with a fresh scope, so one Js placeholder
        // cannot see variables set by another.
        return Context.toString(sec.evaluateScript(script, ScriptTypesEnum.BodyScript.toString()));
    }

    /** The text of the parameter element under the root's Parameters, "" when absent. */
    private static String parameter(Element root, String name) {
        // This matches elements with that name anywhere below the root, and the first one in
        // document order is used.
        NodeList l = root.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    /** Sets each data item of the mapping (none for "") to the string value of its XPath on doc. */
    private static void mapToDataItems(Document doc, String mappingXml, LegacyIEC iec)
            throws ServerOperationFailed {
        // An empty or blank mapping returns before parsing, so it does not fail with 10421.
        if (mappingXml.trim().length() == 0)
            return;
        NodeList maps = parse(mappingXml, 10421).getDocumentElement().getElementsByTagName("UDAName");
        XPath xp = XPathFactory.newInstance().newXPath();
        // Prefixes are resolved from the declarations in the source document, not from the
        // mapping.
        xp.setNamespaceContext(prefixes(doc));
        // Items are set one at a time. If an XPath fails partway through, the items before it
        // remain set.
        for (int i = 0; i < maps.getLength(); i++) {
            Element m = (Element) maps.item(i);
            String value;
            try {
                // The STRING result type gives "" when the XPath selects nothing, so a missing
                // node clears the data item rather than failing.
                value = (String) xp.evaluate(m.getAttribute("value"), doc, XPathConstants.STRING);
            } catch (Exception e) {
                ServerOperationFailed sof = new ServerOperationFailed(10421, e, m.getAttribute("value"));
                dLog.prn(0, "mapToDataItems: " + sof);
                throw sof;
            }
            iec.setProcessAttribute(m.getAttribute("name"), m.getAttribute("type"), value);
        }
    }

    /** The prefixes the document declares (the first declaration of each). */
    private static NamespaceContext prefixes(Document doc) {
        final Map ns = new HashMap();
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            NamedNodeMap atts = all.item(i).getAttributes();
            for (int j = 0; j < atts.getLength(); j++) {
                Attr a = (Attr) atts.item(j);
                // Only prefixed declarations (xmlns:p) are collected. A default namespace is not
                // mapped, so an unprefixed name in an XPath matches only elements with no
                // namespace.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && a.getPrefix() != null
                        && !ns.containsKey(a.getLocalName()))
                    ns.put(a.getLocalName(), a.getValue());
            }
        }
        return new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = (String) ns.get(prefix);
                // An undeclared prefix resolves to the empty namespace instead of throwing.
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            // Only getNamespaceURI is used to resolve XPath prefixes here. The reverse lookups
            // return null.
            public String getPrefix(String uri) {
                return null;
            }

            public Iterator getPrefixes(String uri) {
                return null;
            }
        };
    }

    /**
     * The caller chooses the error code, so the same parse reports 10017 for documents and 10421
     * for mappings and parameters.
     */
    private static Document parse(String xml, int errorCode) throws ServerOperationFailed {
        try {
            return DOMUtils.convertStringToDocument(xml, true, false);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(errorCode, e, xml);
            dLog.prn(0, "parse: " + sof);
            throw sof;
        }
    }
}
