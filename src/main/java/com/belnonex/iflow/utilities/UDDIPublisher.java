package com.belnonex.iflow.utilities;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Publishes the WSDL of the plans in a UDDI version 2 registry: the inquiry API at the setting
 * UDDIInquiryURL, the publishing API at UDDIPublishURL, signed in as UDDIPublisherUserName (else
 * the server user). Each WSDL is a tModel of the registry whose overviewURL is the WSDL address
 * (the "wsdlSpec" convention); the tModel of a plan's WSDL is named after the plan and carries
 * the plan version as its description, that of another WSDL is named by its address.
 */
public class UDDIPublisher
{
	private static final String UDDI_NS = "urn:uddi-org:api_v2";
	/** The tModel key of the UDDI types taxonomy, whose value wsdlSpec marks a WSDL. */
	private static final String UDDI_TYPES = "uuid:C1ACF26D-9672-4404-9D70-39B756E62AB4";

	private static DebugLog dLog = new DebugLog("UDDIPublisher:");

	/** The plan whose WSDL is published, null for another WSDL. */
	private ProcessDefinitionStruct plan;
	private String userName;
	private String password;

	public UDDIPublisher(ProcessDefinitionStruct pds, String userName, String password)
	{
		this(userName, password);
		plan = pds;
	}

	public UDDIPublisher(String userName, String password)
	{
		// A non-empty UDDIPublisherUserName replaces both the given user and password, even when
		// its password setting is empty.
		boolean own = BaseSystemEnvironment.vUddiPublisherUserName != null
			&& BaseSystemEnvironment.vUddiPublisherUserName.length() > 0;
		this.userName = own ? BaseSystemEnvironment.vUddiPublisherUserName : userName;
		this.password = own ? BaseSystemEnvironment.vUddiPublisherPassword : password;
	}

	/** Publishing is on when a UDDI publish URL is set. */
	public static boolean isUDDIPublishingEnabled()
	{
		return BaseSystemEnvironment.vUddiPublishURL != null
			&& BaseSystemEnvironment.vUddiPublishURL.trim().length() > 0;
	}

	/** The WSDL address of the server's own web services. */
	public static String getCLWebservicesWsdlURL(String baseUrl) throws ServerOperationFailed
	{
		return getEmailBaseURL(baseUrl) + "services/BPMServices?wsdl";
	}

	/** The server's base address (setting ServerEmailBaseURL), ending with '/'. */
	public static String getEmailBaseURL(String baseUrl) throws ServerOperationFailed
	{
		if (baseUrl == null || baseUrl.trim().length() == 0)
			throw new ServerOperationFailed(22103, "ServerEmailBaseURL");
		// The trimmed base gains a slash only when it lacks one: " x " gives "x/".
		String url = baseUrl.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	/** The WSDL address of a plan version. */
	public String getPdWsdlURL(String baseUrl, String label, long pdId, String version) throws ServerOperationFailed
	{
		try {
			// Only the label is URL-encoded; e.g. label "Order Plan", id 12, version "1.0" append
			// "services/Order+Plan?wsdl&pdId=12&version=1.0" to the base.
			return getEmailBaseURL(baseUrl) + "services/" + URLEncoder.encode(label, "UTF-8") + "?wsdl&pdId=" + pdId
				+ "&version=" + version;
		}
		catch (java.io.UnsupportedEncodingException e) {
			throw new ServerOperationFailed(22103, e);
		}
	}

	public void publishWSDL(String wsdlUrl) throws ServerOperationFailed
	{
		try {
			// An empty tModelKey asks the registry for a new key, so publishing the same WSDL
			// twice leaves two tModels; keysOf finds, and unpublishing deletes, them all.
			StringBuffer body = new StringBuffer("<save_tModel generic=\"2.0\" xmlns=\"" + UDDI_NS + "\">")
				.append(authInfo()).append("<tModel tModelKey=\"\"><name>").append(esc(tModelName(wsdlUrl)))
				.append("</name>");
			// The description carries "major.minor"; getAllBPMServices and unPublishPlanFromUDDI
			// read the version back from it.
			if (plan != null)
				body.append("<description>").append(esc(plan.majorVersion + "." + plan.minorVersion)).append("</description>");
			body.append("<overviewDoc><overviewURL>").append(esc(wsdlUrl)).append("</overviewURL></overviewDoc>")
				.append("<categoryBag><keyedReference tModelKey=\"").append(UDDI_TYPES)
				.append("\" keyName=\"uddi-org:types\" keyValue=\"wsdlSpec\"/></categoryBag></tModel></save_tModel>");
			call(BaseSystemEnvironment.vUddiPublishURL, body.toString());
			dLog.prn(2, "published " + tModelName(wsdlUrl));
		}
		catch (Exception e) {
			throw failed(22103, e, wsdlUrl);
		}
	}

	public void unPublishWSDL(String wsdlUrl) throws ServerOperationFailed
	{
		try {
			// Finding no tModel is not an error: deleteTModels then sends nothing.
			deleteTModels(keysOf(tModelName(wsdlUrl), wsdlUrl, null));
		}
		catch (Exception e) {
			throw failed(22104, e, wsdlUrl);
		}
	}

	public boolean isWSDLPublished(String wsdlUrl) throws ServerOperationFailed
	{
		try {
			return keysOf(tModelName(wsdlUrl), wsdlUrl, null).size() > 0;
		}
		catch (Exception e) {
			throw failed(22103, e, wsdlUrl);
		}
	}

	/** The published plans, each as {name, version}. */
	public String[][] getAllBPMServices() throws ServerOperationFailed
	{
		try {
			Vector services = new Vector();
			// '%' lists every tModel; a plan's WSDL is told apart by the query part that
			// getPdWsdlURL adds.
			Element[] tModels = tModels("%");
			for (int i = 0; i < tModels.length; i++) {
				String url = text(tModels[i], "overviewURL");
				if (url != null && url.indexOf("?wsdl&pdId=") > 0)
					services.addElement(new String[] {text(tModels[i], "name"), text(tModels[i], "description")});
			}
			String[][] result = new String[services.size()][];
			services.copyInto(result);
			return result;
		}
		catch (Exception e) {
			throw failed(22104, e, "%");
		}
	}

	public void unPublishPlanFromUDDI(String name, String version) throws ServerOperationFailed
	{
		try {
			deleteTModels(keysOf(name, null, version));
		}
		catch (Exception e) {
			throw failed(22104, e, name + " " + version);
		}
	}

	private String tModelName(String wsdlUrl)
	{
		return plan != null ? plan.label : wsdlUrl;
	}

	/** The keys of the tModels named so whose WSDL address and version (when given) match. */
	private Vector keysOf(String name, String wsdlUrl, String version) throws Exception
	{
		Vector keys = new Vector();
		Element[] tModels = tModels(name);
		for (int i = 0; i < tModels.length; i++) {
			// find_tModel matches names by prefix, so the exact name is checked here; e.g. "Order"
			// also finds "Orders".
			if (!name.equals(text(tModels[i], "name")))
				continue;
			if (wsdlUrl != null && !wsdlUrl.equals(text(tModels[i], "overviewURL")))
				continue;
			if (version != null && !version.equals(text(tModels[i], "description")))
				continue;
			keys.addElement(tModels[i].getAttribute("tModelKey"));
		}
		return keys;
	}

	/** The tModels whose name starts with the name ('%' matches any text). */
	private Element[] tModels(String name) throws Exception
	{
		// Two round trips: find_tModel gives only keys, get_tModelDetail the names, overviewURLs
		// and descriptions read by text().
		Document found = call(BaseSystemEnvironment.vUddiInquiryURL, "<find_tModel generic=\"2.0\" xmlns=\"" + UDDI_NS
			+ "\"><name>" + esc(name) + "</name></find_tModel>");
		NodeList infos = found.getElementsByTagNameNS(UDDI_NS, "tModelInfo");
		if (infos.getLength() == 0)
			return new Element[0];
		StringBuffer get = new StringBuffer("<get_tModelDetail generic=\"2.0\" xmlns=\"" + UDDI_NS + "\">");
		for (int i = 0; i < infos.getLength(); i++)
			get.append("<tModelKey>").append(esc(((Element) infos.item(i)).getAttribute("tModelKey"))).append("</tModelKey>");
		NodeList tModels = call(BaseSystemEnvironment.vUddiInquiryURL, get.append("</get_tModelDetail>").toString())
			.getElementsByTagNameNS(UDDI_NS, "tModel");
		Element[] result = new Element[tModels.getLength()];
		for (int i = 0; i < result.length; i++)
			result[i] = (Element) tModels.item(i);
		return result;
	}

	private void deleteTModels(Vector keys) throws Exception
	{
		if (keys.isEmpty())
			return;
		StringBuffer body = new StringBuffer("<delete_tModel generic=\"2.0\" xmlns=\"" + UDDI_NS + "\">").append(authInfo());
		for (int i = 0; i < keys.size(); i++)
			body.append("<tModelKey>").append(esc((String) keys.elementAt(i))).append("</tModelKey>");
		call(BaseSystemEnvironment.vUddiPublishURL, body.append("</delete_tModel>").toString());
	}

	/**
	 * Every save or delete first fetches a fresh token, one more request to the publish URL.
	 */
	private String authInfo() throws Exception
	{
		Document token = call(BaseSystemEnvironment.vUddiPublishURL, "<get_authToken generic=\"2.0\" xmlns=\"" + UDDI_NS
			+ "\" userID=\"" + esc(userName) + "\" cred=\"" + esc(password) + "\"/>");
		return "<authInfo>" + esc(text(token.getDocumentElement(), "authInfo")) + "</authInfo>";
	}

	/**
	 * Posts the UDDI message in a SOAP envelope.
	 * @return the response; a SOAP fault fails with its text
	 */
	private static Document call(String url, String message) throws Exception
	{
		byte[] request = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<Body>" + message + "</Body></Envelope>").getBytes("UTF-8");
		// The URL settings are trimmed here, so blanks around them are ignored.
		HttpURLConnection con = (HttpURLConnection) new URL(url.trim()).openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 needs a SOAPAction header; UDDI version 2 sends it as an empty quoted
			// string.
			con.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = con.getOutputStream()) {
				out.write(request);
			}
			// Error statuses (a SOAP fault comes with 500) are read from the error stream so the
			// fault text can be reported.
			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			// An empty body makes the parse below fail, which fails the call too.
			byte[] response = in == null ? new byte[0] : in.readAllBytes();
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Needed for the getElementsByTagNameNS lookups here and in text().
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(response));
			// Fault is matched in any namespace.
			NodeList faults = doc.getElementsByTagNameNS("*", "Fault");
			if (faults.getLength() > 0 || con.getResponseCode() >= 400)
				throw new Exception("UDDI registry " + url + ": " + DOMUtils.textValueOf(doc.getDocumentElement(), true));
			return doc;
		}
		finally {
			con.disconnect();
		}
	}

	/** The text of the first element of that name below the element, null if none. */
	private static String text(Element e, String name)
	{
		NodeList nodes = e.getElementsByTagNameNS(UDDI_NS, name);
		// Text is trimmed, so the comparisons in keysOf ignore layout.
		return nodes.getLength() == 0 ? null : DOMUtils.textValueOf((Element) nodes.item(0), true).trim();
	}

	private static String esc(String s)
	{
		// null escapes to "", so an unset user or password is sent as an empty attribute.
		return s == null ? "" : DOMUtils.xmlEscape(s);
	}

	private ServerOperationFailed failed(int code, Exception e, String wsdlUrl)
	{
		// Params: 0 the WSDL address (or the search text), 1 the plan's label or "", 2 the user
		// actually signed in as.
		ServerOperationFailed sof = new ServerOperationFailed(code, e);
		sof.setParam(0, wsdlUrl);
		sof.setParam(1, plan == null ? "" : plan.label);
		sof.setParam(2, userName);
		dLog.prn(0, sof.getMessage());
		return sof;
	}
}
