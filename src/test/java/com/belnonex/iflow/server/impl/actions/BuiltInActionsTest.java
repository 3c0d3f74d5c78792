package com.belnonex.iflow.server.impl.actions;

import static com.belnonex.iflow.server.impl.ScriptPlans.start;
import static com.belnonex.iflow.server.impl.ScriptPlans.value;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForState;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForWorkItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.gui.actioneditor.ActionEditorImpl;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.impl.ScriptPlans.Plan;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebServicesStandIn;

/**
 * The built-in actions the action editors write, run on an activity by the test server's flow
 * engine; the web services are the calculator of the stand-in.
 */
public class BuiltInActionsTest
{
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		+ "<soapenv:Body><ns:%1$s xmlns:ns=\"urn:standin:calculator\"><ns:a>%2$s</ns:a><ns:b>%3$s</ns:b></ns:%1$s>"
		+ "</soapenv:Body></soapenv:Envelope>";

	private static WebServicesStandIn web;

	@BeforeClass
	public static void startWeb() throws Exception
	{
		// Port 0 picks a free port.
		web = WebServicesStandIn.start(0, null);
	}

	@AfterClass
	public static void stopWeb()
	{
		web.stop();
	}

	/** Start -> Work (running the built-in action of the type) -> Exit, with the String data items a, b, c. */
	private static long startWith(String type, String a, String... args) throws Exception
	{
		StringBuilder list = new StringBuilder();
		for (String arg : args)
			list.append(Utils.makeETags(arg, !arg.equals("sec")));
		Plan p = new Plan("BuiltIn");
		ActivityDefinitionStruct s = p.node(0, "Start"), w = p.node(2, "Work"), e = p.node(1, "Exit");
		w.bodyJavaActionSet = "<JAVAACTIONSET><JAVAACTION ABORTONERROR=\"true\"><NAME>" + type + "</NAME><CLASSNAME>"
			+ ActionEditorImpl.BUILT_IN_ACTIONS + "</CLASSNAME><METHODNAME>" + type + "</METHODNAME><ARGUMENTS>"
			+ DOMUtils.xmlEscape(list.toString()) + "</ARGUMENTS></JAVAACTION></JAVAACTIONSET>";
		// a holds the input. b and c start empty and receive the results.
		p.arrow(s, w, "go").arrow(w, e, "done").data("a", 1, a).data("b", 1, "").data("c", 1, "");
		return start(p.publish());
	}

	private static long reachWork(long piId) throws Exception
	{
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Work");
		return piId;
	}

	@Test
	public void xpathsOfADataItemSetDataItems() throws Exception
	{
		// The p prefix in the paths resolves because the document in a declares it. b gets the
		// item text and c gets its qty.
		long piId = reachWork(startWith(ActionEditorImpl.XPATH_TO_UDA,
			"<order xmlns:p=\"urn:p\"><p:item qty=\"3\">pen</p:item></order>",
			"a", "<UDANames><UDAName name=\"b\" type=\"String\" value=\"/order/p:item\"/>"
				+ "<UDAName name=\"c\" type=\"String\" value=\"//p:item/@qty\"/></UDANames>", "sec"));
		assertEquals("pen", value(piId, "b"));
		assertEquals("3", value(piId, "c"));
	}

	@Test
	public void aRemoteCommandIsAnsweredIntoADataItemOrFailsTheInstance() throws Exception
	{
		// Listens on the loopback address with a free port and a backlog of 1, and accepts a
		// single connection.
		final ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket s = echo.accept()) {
				// readAllBytes waits for end of stream, so the answer is sent only after the
				// caller has shut down its side of the socket.
				String line = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(("echo " + line).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				// the test's assertion fails
			}
		});
		t.start();
		String port = Integer.toString(echo.getLocalPort());
		// a is "status" and "now" is added to it, so the echo sends back "echo status now" into b.
		long piId = reachWork(startWith(ActionEditorImpl.REMOTE_COMMAND, "status", "a", "now", "127.0.0.1", port, "b", "sec"));
		assertEquals("echo status now", value(piId, "b"));
		t.join();
		// The listener is closed after the first run, so the second run finds nobody on the port.
		echo.close();

		// The call fails with nothing listening, and ABORTONERROR="true" puts the instance into
		// error.
		piId = startWith(ActionEditorImpl.REMOTE_COMMAND, "status", "a", "", "127.0.0.1", port, "b", "sec");
		waitForState(piId, ProcessInstanceStatesEnum.PisError.value());
	}

	@Test
	public void aWebServiceAnswersTheRequestOfADataItem() throws Exception
	{
		// The request in a asks to add 2 and 3, so the answer in b must hold a result of 5.
		long piId = reachWork(startWith(ActionEditorImpl.WEB_SERVICE, String.format(ENVELOPE, "add", "2", "3"),
			web.getWsdlUrl(), "add", "CalculatorPort", "a", "b", "sec"));
		assertTrue(value(piId, "b"), value(piId, "b").contains("<ns:result>5</ns:result>"));
	}

	@Test
	public void aWebServiceCallFillsItsRequestAndMapsTheResponse() throws Exception
	{
		// "{{Field a}}" fills in a's value 7 and "{{Js 2*3}}" gives 6, so multiply answers 42. The
		// answer is mapped into b through //ns:result.
		long piId = reachWork(startWith(ActionEditorImpl.UDDI_WEB_SERVICE, "7",
			web.getWsdlUrl(), "CalculatorService", "CalculatorPort", "multiply", "",
			String.format(ENVELOPE, "multiply", "{{Field a}}", "{{Js 2*3}}"),
			"<UDANames><UDAName name=\"b\" type=\"String\" value=\"//ns:result\"/></UDANames>", "attachments", "", "",
			"sec", "<WebSerice><Parameters><SoapAction></SoapAction><ServiceEndPointURL></ServiceEndPointURL>"
				+ "</Parameters></WebSerice>"));
		assertEquals("42", value(piId, "b"));
	}
}
