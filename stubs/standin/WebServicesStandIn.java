/*
 * Stand-in for the web servers the developer client's action editors reach, not part of the
 * product. One HTTP server on the loopback address serves
 *   /calculator     a SOAP 1.1 web service (document/literal, operations add and multiply of two
 *                   decimals); GET /calculator?wsdl gives its WSDL;
 *   /uddi/inquiry   the UDDI version 2 registry stand-in (uddistub.UddiRegistry), holding the
 *                   calculator as a tModel whose overviewURL is its WSDL;
 *   /files/<name>   the files of a folder given at start, such as the iFlow.jar that the Java
 *                   action dialog downloads from the server's ServerEmailBaseURL.
 * Start:  java -cp target/classes standin.WebServicesStandIn [port [folder]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uddistub.UddiRegistry;

public class WebServicesStandIn {

    private static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String CALC_NS = "urn:standin:calculator";
    private static final String CALC_NAME = "Calculator";
    private static final String CALC_KEY = "uuid:5e1f0c7a-0000-4000-8000-ca1c00000001";

    private final HttpServer server;
    private final File files;
    private final UddiRegistry registry;

    private WebServicesStandIn(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/calculator", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                calculator(ex);
            }
        });
        registry = new UddiRegistry(server, "/uddi/inquiry");
        registry.save(CALC_KEY, CALC_NAME, "", getWsdlUrl());
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                file(ex);
            }
        });
        server.start();
    }

    /** Starts the server on the port (0: any free one), serving the folder's files (may be null). */
    public static WebServicesStandIn start(int port, File files) throws IOException {
        return new WebServicesStandIn(port, files);
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getWsdlUrl() {
        return getBaseUrl() + "calculator?wsdl";
    }

    public String getInquiryUrl() {
        return registry.url();
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        WebServicesStandIn s = start(port, (args.length > 1) ? new File(args[1]) : null);
        System.out.println("WSDL " + s.getWsdlUrl() + "\nUDDI inquiry " + s.getInquiryUrl()
                + (s.files == null ? "" : "\nfiles of " + s.files + " under " + s.getBaseUrl() + "files/"));
    }

    private void calculator(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            send(ex, 200, wsdl());
            return;
        }
        try {
            Element op = bodyElement(ex);
            String name = op.getLocalName();
            // The SOAPAction header is never read; the operation comes only from the first element
            // in the Body, and any method but GET is parsed as a SOAP request.
            if (!CALC_NS.equals(op.getNamespaceURI()) || !(name.equals("add") || name.equals("multiply"))) {
                send(ex, 500, fault("Client", "unknown operation " + name));
                return;
            }
            BigDecimal a = new BigDecimal(child(op, CALC_NS, "a").trim());
            BigDecimal b = new BigDecimal(child(op, CALC_NS, "b").trim());
            BigDecimal result = name.equals("add") ? a.add(b) : a.multiply(b);
            send(ex, 200, envelope("<ns:" + name + "Response xmlns:ns=\"" + CALC_NS + "\"><ns:result>"
                    + result.toPlainString() + "</ns:result></ns:" + name + "Response>"));
        } catch (Exception e) {
            // Every failure, a server-side one too, gives faultcode Client, where SOAP 1.1 uses
            // Server for errors that are not the request's fault.
            send(ex, 500, fault("Client", String.valueOf(e.getMessage())));
        }
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = (files == null || name.contains("..")) ? null : new File(files, name);
        if (f == null || !f.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The first element in the Body of the request's envelope. */
    private static Element bodyElement(HttpExchange ex) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        byte[] request = ex.getRequestBody().readAllBytes();
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        // Header entries are ignored, mustUnderstand ones too, where SOAP 1.1 requires a
        // MustUnderstand fault for a header that is not understood.
        NodeList bodies = doc.getElementsByTagNameNS(ENV_NS, "Body");
        if (bodies.getLength() == 0) throw new Exception("no SOAP Body");
        for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new Exception("empty SOAP Body");
    }

    private static String child(Element parent, String ns, String local) throws Exception {
        NodeList l = parent.getElementsByTagNameNS(ns, local);
        if (l.getLength() == 0) throw new Exception("no element " + local);
        return l.item(0).getTextContent();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV_NS
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String fault(String code, String text) {
        return envelope("<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soapenv:Fault>");
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String wsdl() {
        String op = "";
        String msgs = "";
        String types = "";
        String bind = "";
        String[] ops = {"add", "multiply"};
        for (int i = 0; i < ops.length; i++) {
            String o = ops[i];
            types += "<xsd:element name=\"" + o + "\"><xsd:complexType><xsd:sequence>"
                    + "<xsd:element name=\"a\" type=\"xsd:decimal\"/><xsd:element name=\"b\" type=\"xsd:decimal\"/>"
                    + "</xsd:sequence></xsd:complexType></xsd:element>"
                    + "<xsd:element name=\"" + o + "Response\"><xsd:complexType><xsd:sequence>"
                    + "<xsd:element name=\"result\" type=\"xsd:decimal\"/></xsd:sequence></xsd:complexType></xsd:element>";
            msgs += "<wsdl:message name=\"" + o + "Request\"><wsdl:part name=\"parameters\" element=\"tns:" + o + "\"/></wsdl:message>"
                    + "<wsdl:message name=\"" + o + "Response\"><wsdl:part name=\"parameters\" element=\"tns:" + o
                    + "Response\"/></wsdl:message>";
            op += "<wsdl:operation name=\"" + o + "\"><wsdl:input message=\"tns:" + o + "Request\"/>"
                    + "<wsdl:output message=\"tns:" + o + "Response\"/></wsdl:operation>";
            bind += "<wsdl:operation name=\"" + o + "\"><soap:operation soapAction=\"" + CALC_NS + "#" + o + "\"/>"
                    + "<wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output>"
                    + "</wsdl:operation>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<wsdl:definitions name=\"Calculator\" targetNamespace=\"" + CALC_NS + "\" xmlns:tns=\"" + CALC_NS + "\""
                + " xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<wsdl:types><xsd:schema targetNamespace=\"" + CALC_NS + "\" elementFormDefault=\"qualified\">" + types
                + "</xsd:schema></wsdl:types>" + msgs
                + "<wsdl:portType name=\"CalculatorPortType\">" + op + "</wsdl:portType>"
                + "<wsdl:binding name=\"CalculatorBinding\" type=\"tns:CalculatorPortType\">"
                + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + bind
                + "</wsdl:binding>"
                + "<wsdl:service name=\"CalculatorService\"><wsdl:port name=\"CalculatorPort\" binding=\"tns:CalculatorBinding\">"
                + "<soap:address location=\"" + getBaseUrl() + "calculator\"/></wsdl:port></wsdl:service>"
                + "</wsdl:definitions>";
    }
}
