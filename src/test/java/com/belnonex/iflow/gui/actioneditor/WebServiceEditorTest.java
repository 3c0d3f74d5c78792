package com.belnonex.iflow.gui.actioneditor;

import static com.belnonex.iflow.gui.GuiDriver.click;
import static com.belnonex.iflow.gui.GuiDriver.dialog;
import static com.belnonex.iflow.gui.GuiDriver.find;
import static com.belnonex.iflow.gui.GuiDriver.findAll;
import static com.belnonex.iflow.gui.GuiDriver.later;
import static com.belnonex.iflow.gui.GuiDriver.onEdt;
import static com.belnonex.iflow.gui.GuiDriver.waitClosed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.gui.GuiDriver;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.JavaAction;

import java.awt.Dialog;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebServicesStandIn;

/**
 * The web service action editor against the loopback web service and UDDI registry stand-in,
 * driven through its dialog (needs a display: Xvfb).
 */
public class WebServiceEditorTest {

  private static final String TITLE = "Action editor - WebServices";
  private static final String RESULT = "/soapenv:Envelope/soapenv:Body/ns:addResponse/ns:result";

  private static WFSessionImpl wfs;
  private static WebServicesStandIn web;
  private static String inquiryUrl;

  @BeforeClass
  public static void start() throws Exception {
    wfs = GuiDriver.adminSession();
    web = WebServicesStandIn.start(0, null);
    // The registry inquiry URL is global. The old value is kept so that stop can restore it.
    inquiryUrl = BaseSystemEnvironment.vUddiInquiryURL;
    BaseSystemEnvironment.vUddiInquiryURL = web.getInquiryUrl();
  }

  @AfterClass
  public static void stop() {
    // Restored before web stops, so nothing after this class uses its URL.
    BaseSystemEnvironment.vUddiInquiryURL = inquiryUrl;
    web.stop();
  }

  @After
  public void closeWindows() throws Exception {
    GuiDriver.closeWindows();
  }

  /** Opens the editor on a new web service action of a plan with the UDAs x, y and sum. */
  private static Dialog open(JavaAction action) throws Exception {
    final ActionEditorImpl editor = ActionEditorImpl.forAction(action,
        new PlanImpl(GuiDriver.newPlan(wfs, "WsPlan", "x", "y", "sum"), wfs), wfs, true, true);
    later(() -> editor.show());
    return dialog(TITLE);
  }

  /**
   * Tabs are taken by index: 1 operation, 2 request, 3 output mapping, 5 response, as the test
   * uses them.
   */
  private static java.awt.Container tab(JTabbedPane tabs, int index) {
    return (java.awt.Container) tabs.getComponentAt(index);
  }

  /** Sets the value of the request table's row of that XPath. */
  private static void setInput(JTable table, String xpath, String value) {
    for (int i = 0; i < table.getRowCount(); i++) {
      if (xpath.equals(table.getValueAt(i, 0))) {
        table.setValueAt(value, i, 1);
        return;
      }
    }
    throw new AssertionError("no row " + xpath);
  }

  @Test
  public void actionFromTheWsdlIsTriedAndSavedWithItsInputAndOutputMapping() throws Exception {
    JavaAction action = ActionEditorImpl.newAction(ActionEditorImpl.UDDI_WEB_SERVICE);
    final Dialog d = open(action);
    final JTabbedPane tabs = find(d, JTabbedPane.class);
    onEdt(() -> {
      List<JTextField> fields = findAll(d, JTextField.class);
      // Text fields by position: the first is the action name, the second the WSDL URL.
      fields.get(0).setText("adder");
      fields.get(1).setText(web.getWsdlUrl());
      tabs.setSelectedIndex(1);
      List<JComboBox> combos = findAll(tab(tabs, 1), JComboBox.class);
      // The selection ends on add; args[3] is checked to be add.
      combos.get(2).setSelectedItem("multiply");
      combos.get(2).setSelectedItem("add");
      tabs.setSelectedIndex(2);
      JTable input = find(tab(tabs, 2), JTable.class);
      // Literal values for Test: the service returns 5 for 2 and 3.
      setInput(input, "/soapenv:Envelope/soapenv:Body/node()/ns:a", "2");
      setInput(input, "/soapenv:Envelope/soapenv:Body/node()/ns:b", "3");
      tabs.setSelectedIndex(5);
      return null;
    });
    click(d, "Test");
    JTextArea response = find(tab(tabs, 5), JTextArea.class);
    assertTrue(response.getText(), response.getText().contains("<ns:result>5</ns:result>"));

    onEdt(() -> {
      tabs.setSelectedIndex(2);
      JTable input = find(tab(tabs, 2), JTable.class);
      // After the trial run the inputs become the UDAs x and y, saved as {{Field x}} and {{Field
      // y}}.
      setInput(input, "/soapenv:Envelope/soapenv:Body/node()/ns:a", "x");
      setInput(input, "/soapenv:Envelope/soapenv:Body/node()/ns:b", "y");
      tabs.setSelectedIndex(3);
      JTable output = find(tab(tabs, 3), JTable.class);
      output.setValueAt("sum", 0, 0);
      output.setValueAt(RESULT, 0, 1);
      return null;
    });
    click(d, "OK");
    waitClosed(d);

    // Argument positions checked: 0 WSDL URL, 3 operation, 5 request, 6 output mapping, 11
    // endpoint.
    String[] args = Utils.getParametersList(action.getArgumentsUDANames());
    assertEquals(web.getWsdlUrl(), JSConversions.unquote4JS(args[0]));
    assertEquals("add", JSConversions.unquote4JS(args[3]));
    String request = JSConversions.unquote4JS(args[5]);
    assertTrue(request, request.contains("<ns:a>{{Field x}}</ns:a>") && request.contains("<ns:b>{{Field y}}</ns:b>"));
    String mapping = JSConversions.unquote4JS(args[6]);
    assertTrue(mapping, mapping.contains("name=\"sum\"") && mapping.contains(RESULT));
    assertTrue(JSConversions.unquote4JS(args[11]).contains(web.getBaseUrl() + "calculator"));
  }

  @Test
  public void wsdlIsFoundThroughTheRegistry() throws Exception {
    JavaAction action = ActionEditorImpl.newAction(ActionEditorImpl.UDDI_WEB_SERVICE);
    Dialog d = open(action);
    click(d, "Browse");
    Dialog browser = dialog("UDDI Browser");
    click(browser, "Find");
    final JList found = find(browser, JList.class);
    // web's registry lists exactly one service.
    assertEquals(1, found.getModel().getSize());
    onEdt(() -> {
      found.setSelectedIndex(0);
      return null;
    });
    click(browser, "OK");
    waitClosed(browser);
    assertEquals(web.getWsdlUrl(), findAll(d, JTextField.class).get(1).getText());

    final JTabbedPane tabs = find(d, JTabbedPane.class);
    onEdt(() -> {
      tabs.setSelectedIndex(1);
      return null;
    });
    click(d, "OK");
    waitClosed(d);
    String[] args = Utils.getParametersList(action.getArgumentsUDANames());
    assertEquals(web.getWsdlUrl(), JSConversions.unquote4JS(args[0]));
    // The service name is saved from the WSDL found through the registry.
    assertEquals("CalculatorService", JSConversions.unquote4JS(args[1]));
  }
}
