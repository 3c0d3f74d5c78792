/*
 * Stand-in for a UDDI version 2 registry, not part of the product (see the class comment).
 */
package uddistub;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a UDDI version 2 registry, for the server's WSDL publishing (UDDIPublisher) where
 * no registry is at hand: a small HTTP server on 127.0.0.1 that keeps tModels in memory and
 * answers the SOAP messages get_authToken, save_tModel, delete_tModel (publishing API) and
 * find_tModel, get_tModelDetail (inquiry API) on one address, http://127.0.0.1:PORT/uddi, which
 * both settings UDDIPublishURL and UDDIInquiryURL name. Any user and password sign in. Names
 * match from their start, '%' matching any text, ignoring case. The web services stand-in
 * (standin.WebServicesStandIn) serves it at /uddi/inquiry of its own server.
 *
 * Start: java -cp target/classes uddistub.UddiRegistry PORT
 */
public class UddiRegistry
{
	private static final String NS = "urn:uddi-org:api_v2";

	private final HttpServer server;
	private final String path;
	/** tModelKey to {name, description, overviewURL}. */
	private final Map<String, String[]> tModels = new LinkedHashMap<String, String[]>();
	private int nextKey = 1;

	/** A registry answering at the path of the server. */
	public UddiRegistry(HttpServer server, String path)
	{
		this.server = server;
		this.path = path;
		server.createContext(path, this::handle);
	}

	/** Starts a registry on the port (0: a free one). */
	public static UddiRegistry start(int port) throws Exception
	{
		UddiRegistry registry = new UddiRegistry(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), "/uddi");
		registry.server.start();
		return registry;
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("UDDI registry: " + start(Integer.parseInt(args[0])).url());
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The overviewURLs of the tModels held. */
	public synchronized List<String> published()
	{
		List<String> urls = new ArrayList<String>();
		for (String[] t : tModels.values())
			urls.add(t[2]);
		return urls;
	}

	/** Holds a tModel under the key (a new one when empty); gives the key. */
	public synchronized String save(String key, String name, String description, String overviewURL)
	{
		if (key.length() == 0)
			key = "uuid:stub-" + nextKey++;
		tModels.put(key, new String[] {name, description, overviewURL});
		return key;
	}

	private void handle(HttpExchange exchange)
	{
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			Element request = null;
			NodeList all = doc.getElementsByTagNameNS(NS, "*");
			if (all.getLength() > 0)
				request = (Element) all.item(0);
			if (request == null)
				throw new IllegalArgumentException("no UDDI message");
			body = answer(request);
		}
		catch (Exception e) {
			// The fault carries no dispositionReport detail, unlike UDDI errors, which give an
			// errno and errCode there.
			status = 500;
			body = "<Fault xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><faultcode>Client</faultcode><faultstring>"
				+ esc(String.valueOf(e.getMessage())) + "</faultstring></Fault>";
		}
		try {
			byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<Body>" + body + "</Body></Envelope>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, response.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response);
			}
		}
		catch (Exception e) {
			exchange.close();
		}
	}

	private synchronized String answer(Element request)
	{
		String op = request.getLocalName();
		if (op.equals("get_authToken")) {
			// Only an empty userID fails, and cred is never read, where a UDDI registry checks the
			// credentials.
			if (request.getAttribute("userID").length() == 0)
				throw new IllegalArgumentException("E_unknownUser");
			return "<authToken generic=\"2.0\" xmlns=\"" + NS + "\"><authInfo>token-" + esc(request.getAttribute("userID"))
				+ "</authInfo></authToken>";
		}
		if (op.equals("save_tModel")) {
			StringBuilder detail = new StringBuilder("<tModelDetail generic=\"2.0\" xmlns=\"" + NS + "\">");
			NodeList list = request.getElementsByTagNameNS(NS, "tModel");
			for (int i = 0; i < list.getLength(); i++) {
				Element t = (Element) list.item(i);
				detail.append(tModel(save(t.getAttribute("tModelKey"), text(t, "name"), text(t, "description"), text(t, "overviewURL"))));
			}
			return detail.append("</tModelDetail>").toString();
		}
		if (op.equals("delete_tModel")) {
			NodeList keys = request.getElementsByTagNameNS(NS, "tModelKey");
			for (int i = 0; i < keys.getLength(); i++)
				tModels.remove(keys.item(i).getTextContent().trim());
			return "<dispositionReport generic=\"2.0\" xmlns=\"" + NS + "\"><result errno=\"0\"/></dispositionReport>";
		}
		if (op.equals("find_tModel")) {
			String name = text(request, "name").toLowerCase();
			StringBuilder list = new StringBuilder("<tModelList generic=\"2.0\" xmlns=\"" + NS + "\"><tModelInfos>");
			for (Map.Entry<String, String[]> e : tModels.entrySet()) {
				if (e.getValue()[0].toLowerCase().matches(java.util.regex.Pattern.quote(name).replace("%", "\\E.*\\Q") + ".*"))
					list.append("<tModelInfo tModelKey=\"").append(esc(e.getKey())).append("\"><name>")
						.append(esc(e.getValue()[0])).append("</name></tModelInfo>");
			}
			return list.append("</tModelInfos></tModelList>").toString();
		}
		if (op.equals("get_tModelDetail")) {
			StringBuilder detail = new StringBuilder("<tModelDetail generic=\"2.0\" xmlns=\"" + NS + "\">");
			NodeList keys = request.getElementsByTagNameNS(NS, "tModelKey");
			for (int i = 0; i < keys.getLength(); i++) {
				String key = keys.item(i).getTextContent().trim();
				// An unknown key is skipped here, where UDDI answers with E_invalidKeyPassed.
				if (tModels.containsKey(key))
					detail.append(tModel(key));
			}
			return detail.append("</tModelDetail>").toString();
		}
		throw new IllegalArgumentException("unsupported: " + op);
	}

	private String tModel(String key)
	{
		String[] t = tModels.get(key);
		return "<tModel tModelKey=\"" + esc(key) + "\"><name>" + esc(t[0]) + "</name>"
			+ (t[1].length() > 0 ? "<description>" + esc(t[1]) + "</description>" : "")
			+ "<overviewDoc><overviewURL>" + esc(t[2]) + "</overviewURL></overviewDoc></tModel>";
	}

	private static String text(Element e, String name)
	{
		NodeList nodes = e.getElementsByTagNameNS(NS, name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
