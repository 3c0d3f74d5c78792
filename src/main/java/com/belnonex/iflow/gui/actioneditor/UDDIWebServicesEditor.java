package com.belnonex.iflow.gui.actioneditor;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.gui.planview.GVApplet;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.gui.util.OperationInfo;
import com.belnonex.iflow.gui.util.PortInfo;
import com.belnonex.iflow.gui.util.ServiceInfo;
import com.belnonex.iflow.gui.util.WSDLParser;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.utilities.XPATHUtils;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.utils.Lm;
import com.softwareag.fresno.base.gui.tc.editor.TCOkCancelHelpListener;
import com.softwareag.fresno.base.gui.tc.event.TCActionEventDispatcher;
import com.softwareag.xbridge.gui.exc.custom.EXModifiable;
import com.softwareag.xbridge.gui.exc.editor.EXUDDIBrowserPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UDDIWebServicesEditor extends ActionEditorImpl implements ActionListener, ChangeListener, ItemListener, TCOkCancelHelpListener, EXModifiable {
  private static final int MIN_NO_OF_COLS = 2;
  private static final int MAX_NO_OF_COLS = 2;
  private static final int MIN_NO_OF_ROWS = 0;
  private static final int MAX_NO_OF_ROWS = 16;
  // UDDI Browser
  private TCOkCancelHelpPanel ochPanel;

  private EXUDDIBrowserPanel browsePanel;

  private JDialog brwDlg;

  /**
   * Popup menu for inserting expressions into the SOAP request message
   */
  protected JPopupMenu popup;

  protected JMenu menuField;

  protected JMenuItem menuJs;

  protected JMenu menuXml;

  protected JMenuItem menuJsXml;

  private JPanel        mainPanel;

  private JButton       btnOk;

  private JButton       btnCancel;

  private JButton       btnHelp;

  private JTabbedPane   tabbedPaneWs;

  // General Tab Components
  private JPanel        generalTab;

  private JLabel        lblName;

  private JTextField    txtName;

  private JLabel        lblDesc;

  private JTextArea     txtDesc;

  private JLabel        lblWsdlLoc;

  private JTextField    txtWsdlLoc;

  private JButton       btnBrw;

  // Operations Tab Components
  private JPanel        operationsTab;

  private JLabel        lblService;

  private JComboBox   cbxService;

  private JLabel        lblPort;

  private JComboBox   cbxPort;

  private JLabel        lblOperation;

  private JComboBox   cbxOperation;

  // Input Tab Components
  private JPanel        inputTab;

  private JCheckBox     chkInputUda;

  private JLabel        lblPickInputUda;

  private JLabel        lblInputSoapMsg;

  private JButton       btnXml;

  private JComboBox   cbxInputUda;

  protected JTextArea     txtInputSoapMsg;

  protected JTable        tblInputMapping;

  // Output Tab Components
  private JPanel        outputTab;

  private JLabel        lblUdaMapping;

  JTable        tblUdaMapping;

  private JButton       btnAdd;

  private JButton       btnRemove;

  private JButton       btnShowRespMsg;
  
  private JScrollPane descSpane = new JScrollPane();

  JScrollPane inputSpane = new JScrollPane();

  private JScrollPane   outputSpane = new JScrollPane();

  private JScrollPane   xpathSpane = new JScrollPane();

  private JScrollPane   testOutputSpane = new JScrollPane();

  // Security Tab Components
  private JPanel        securityTab;

  private JLabel        lblUserName;

  private JLabel        lblPwd;

  private JTextField    txtUserName;

  private JPasswordField txtPwd;

  // Test Tab Components
  private JPanel        testTab;

  private JLabel        lblOutputSoapMsg;

  private JTextArea     txtOutputSoapMsg;

  private JButton       btnTest;

  private JDialog       dlg;

  private static int    REMOVE_ROW  = 1;

  private static int    ADD_ROW     = 0;

  private String        previousInputMsg       = "";

  private String        previousWsdlUrl        = "";

  private String        previousServiceName    = "";

  private String        previousPortName       = "";

  private String        previousOperationName  = "";

  private int           perviousTabIndex       = 0;

  private String[]      columnNamesForUdaMapping;

  private String[]      columnNamesForInputMapping;

  private String              soapAction            = null;

  private String              serviceEndPointUrl    = null;

  private String              httpProxyHost         = null;

  private String              httpProxyPort         = null;

   // List to hold the Webservice definition information parsed from the given WSDL
  private List                serviceList;

  /**
   * Constructor for this editor.
   */
  public UDDIWebServicesEditor() {

    columnNamesForUdaMapping = new String[] {
        msgCat.getMsg("UDA Name"), msgCat.getMsg("XPath Expression")
    };

    columnNamesForInputMapping = new String[] {
        msgCat.getMsg("XPath"), msgCat.getMsg("Value")
    };

  }

  public void show()
  {
    // buildUI must run before populateValues, because populateValues writes into the controls that
    // buildUI creates.
    Log.println(3, "UDDIWebServicesEditor: show");

    // Build User Interface
    buildUI();

    try{

      // Get the Http Proxy and pass it to the system property
      httpProxyHost = wfs.getServerOption(BaseSystemEnvironment.kWSHttpProxyHost);

      httpProxyPort = wfs.getServerOption(BaseSystemEnvironment.kWSHttpProxyPort);

      if (httpProxyHost != null && httpProxyHost.length() > 0
          && httpProxyPort != null && httpProxyPort.length() > 0){
        // The proxy properties are set only when both host and port are non-empty. They are
        // JVM-wide, so they remain set after the dialog closes.
        System.setProperty("http.proxyHost", httpProxyHost);

        System.setProperty("http.proxyPort", httpProxyPort);
      }

      // Populate Action's attributes
      populateValues();

    }catch(Exception ex){

      Log.printStack(0, ex);

      WindowUtil.errDlg(19508, ex.getMessage());

    }

    // Enable/Disable on edit mode
    enableControls();

    // The editor dialog is modal, so show returns only after OK or Cancel has disposed it.
    dlg.show();
  }

  /**
   * Updates GUI for the Action's attributes
   * @throws Exception
   */
  private void populateValues() throws Exception {

    Log.println(3, "UDDIWebServicesEditor: populateValues");

    txtName.setText(action.getActionName());

    txtDesc.setText(action.getActionDescription());

    if (!brandNewAction) {

      // The positions in this list follow the order that updateAction writes: 0 WSDL URL, 1
      // service, 2 port, 3 operation, 4 request UDA, 5 request message, 6 output mapping XML, 7
      // attachments, 8 user, 9 password, 10 "sec", 11 additional parameters.
      String[] list = Utils.getParametersList(action.getArgumentsUDANames());

      // Wsdl Location
      String url = JSConversions.unquote4JS(list[0]);

      txtWsdlLoc.setText(url);

      Log.println(3, "Wsdl Location : " + url);

      // Item listeners are removed while the stored names are added, so that itemStateChanged does
      // not rebuild the lists or overwrite the saved request message.
      removeListener();

      // Service
      String service = JSConversions.unquote4JS(list[1]);

      cbxService.addItem(service);

      cbxService.setSelectedItem(service);

      Log.println(3, "Service : " + service);

      // Port
      String port = JSConversions.unquote4JS(list[2]);

      cbxPort.addItem(port);

      cbxPort.setSelectedItem(port);

      Log.println(3, "Port : " + port);

      // Operation
      String opn = JSConversions.unquote4JS(list[3]);

      cbxOperation.addItem(opn);

      cbxOperation.setSelectedItem(opn);

      Log.println(3, "Operation : " + opn);

      addListener();

      // Request Uda
      String reqUda = JSConversions.unquote4JS(list[4]);

      if (reqUda != null && reqUda.length() > 0){

        cbxInputUda.setSelectedItem(reqUda);

      }else{

        cbxInputUda.setSelectedIndex(-1);
      }

      Log.println(3, "Request Uda : " + reqUda);

      // Request Message
      String reqMsg = JSConversions.unquote4JS(list[5]);

      txtInputSoapMsg.setText(reqMsg);

      Log.println(3, "Request Msg : " + reqMsg);

      // Populate the service, port and operation lists from the wsdl
      if (inEditMode){

        // onLoad is true here, so parsing the WSDL does not replace the request message that was
        // just restored from the action.
        parseWsdlAndPopulate(service, port, opn, true);

      }

      populateInputMappingTable(txtInputSoapMsg);

      // Output Uda Mapping
      String xpathXmlText = JSConversions.unquote4JS(list[6]);

      Log.println(3, "Output UDA Mapping : " + xpathXmlText);

      if (xpathXmlText != null && xpathXmlText.length() > 0){

        try{

          Document doc = DOMUtils.convertStringToDocument(xpathXmlText);

          Map params = constructParams(doc, "//UDAName");

          Object[][] rows = null;

          // No of rows in the output mapping table is dependent upon the no of parameters,
          // if it is greater the value of MAX_NO_OF_ROWS then no of rows will chage dynamically

          if (params.size() > MAX_NO_OF_ROWS){

            rows = getBlankTableData(params.size(), MIN_NO_OF_COLS);

          }else{

            rows = getBlankTableData(MAX_NO_OF_ROWS, MIN_NO_OF_COLS);
          }

          createOutputTable(columnNamesForUdaMapping, rows);

          // Now update the jtable with the uda and xpath
          Set keys = params.keySet();

          Iterator iter = keys.iterator();

          int row = 0;

          while (iter.hasNext()) {

            String udaName = (String)iter.next();

            String xPath = (String)params.get(udaName);

            tblUdaMapping.setValueAt(udaName, row, 0);

            tblUdaMapping.setValueAt(xPath, row, 1);

            row++;

          }

        }catch(Exception e){

          Log.printStack(0, e);

          Log.println(0, "UDDIWebServicesEditor: populateValues(): " + e.getMessage());

        }

      }

      // Sample Response Message
      JSConversions.unquote4JS(list[7]);

      // User Name
      txtUserName.setText(JSConversions.unquote4JS(list[8]));

      // Password
      txtPwd.setText(JSConversions.unquote4JS(list[9]));

      // Addtional parameters
      if (list.length > 11) {

        setAdditionalParams(JSConversions.unquote4JS(list[11]));
      }



    }

  }

  /**
   * Updates the external representation of this action
   */
  private void updateAction()
  {
    Log.println(3, "UDDIWebServicesEditor: updateAction");

    try{

      removeAllEmptyFieldTags();

      action.setActionName(txtName.getText());

      action.setActionDescription(txtDesc.getText());

      StringBuffer inputList = new StringBuffer();

      // The order of these makeETags calls must stay in step with the list indexes that
      // populateValues reads back.
      inputList.append(Utils.makeETags(txtWsdlLoc.getText(), true));

      inputList.append(Utils.makeETags((String)cbxService.getSelectedItem(), true));

      inputList.append(Utils.makeETags((String)cbxPort.getSelectedItem(), true));

      inputList.append(Utils.makeETags((String)cbxOperation.getSelectedItem(), true));

      inputList.append(Utils.makeETags((String)cbxInputUda.getSelectedItem(), true));

      inputList.append(Utils.makeETags(txtInputSoapMsg.getText(), true));

      String xpathXmlText = constructDataMappingXML(plan, tblUdaMapping);

      inputList.append(Utils.makeETags(xpathXmlText, true));

      inputList.append(Utils.makeETags("attachments", true));

      inputList.append(Utils.makeETags(txtUserName.getText(), true));

      inputList.append(Utils.makeETags(txtPwd.getText(), true));

      inputList.append(Utils.makeETags("sec", false));

      Properties props = new Properties();

      // Null values become "", because Properties does not accept null values.
      if (soapAction == null)
        soapAction = "";

      if (serviceEndPointUrl == null)
        serviceEndPointUrl = "";

      props.setProperty("SoapAction", soapAction);

      props.setProperty("ServiceEndPointURL", serviceEndPointUrl);

      inputList.append(Utils.makeETags(getAdditionalParams(props), true));

      action.setArgumentsUDANames(inputList.toString());

      Log.println(3, "UDDIWebServicesEditor: updateAction " + action.toString());

    }catch (Exception e){
    	Log.printStack(0, e);
      ModelException me = new ModelException(19703, e);
      me.setParam(0, action.getActionName());
      WindowUtil.errDlg("Invalid Data", me);
    }

  }

  public void actionPerformed(ActionEvent event)
  {
    Log.println(3, "UDDIWebServicesEditor: actionPerformed");

    // Stop cell editing and keep their values
    saveJTablePartialEdits(tblInputMapping);

    saveJTablePartialEdits(tblUdaMapping);

    Object obj = event.getSource();

    if (obj == btnOk) {

      // Validate general, operation,input and output tab controls
      if (!validateEntries()){
        return;
      }

      // Pending table edits are written into the XML before the action is built. updateAction
      // stores the text area, not the table.
      updateInputMsgUsingXpath(txtInputSoapMsg.getText());

      // Update the Action xml
      updateAction();

      // Dispose the dialog
      dlg.dispose();

    } else if (obj == btnCancel) {

      // Dispose the dialog
       dlg.dispose();

    } else if (obj == btnHelp) {

      GVApplet ag = (GVApplet) AppletList.getApplet("GPUI");
      if (ag != null) {
        ag.showHelpSection("UDDIWebServicesActionEditor.html");
      }

    } else if (obj == btnTest) {

      // Testing webservice

      // Check the Soap Request Mesasge, if it is empty then
      // switch over to the Input tab
      Log.println(0, "Soap Action : " + soapAction);
      Log.println(0, "Service End point : " + serviceEndPointUrl);
      Log.println(0, "SOAP Req Msg : " + txtInputSoapMsg.getText());

      if (txtInputSoapMsg.getText().trim().length() == 0){

        WindowUtil.errDlg(19508, msgCat.getMsg("SOAP Request Message is empty."));

        tabbedPaneWs.setSelectedIndex(2);

        inputSpane.getViewport().setView(txtInputSoapMsg);

        btnXml.setText(msgCat.getMsg("Table"));

        btnXml.setActionCommand("TABLE");

        return;

      }

      removeAllEmptyFieldTags();

      String reqStr = txtInputSoapMsg.getText();

      if (reqStr.trim().length() != 0){

        // "{{" marks a field or expression placeholder. Placeholders cannot be sent to a live
        // service.
        if (reqStr.indexOf("{{") != -1){

          WindowUtil.errDlg(19508, msgCat.getMsg("Testing can only be done with actual values and not with variables.\n" +
          " Replace variables/expressions with actual values in the SOAP request message."));

          tabbedPaneWs.setSelectedIndex(2);

          inputSpane.getViewport().setView(txtInputSoapMsg);

          btnXml.setText(msgCat.getMsg("Table"));

          btnXml.setActionCommand("TABLE");

          setToHiglight();

          return;

        }

      }

      // A null endpoint means no operation was selected and no stored parameters were read, so the
      // test is skipped without a message.
      if (serviceEndPointUrl != null){

        try{

          WSDLParser wp = new WSDLParser();

          // The proxy host and port are the server options read in show, and may be null.
          String response = wp.invokeService(soapAction, serviceEndPointUrl, txtInputSoapMsg.getText(), txtUserName.getText(), txtPwd.getText(), "localhost", httpProxyHost, httpProxyPort);

          txtOutputSoapMsg.setText(response);

        }catch(Exception e){

          WindowUtil.errDlg(msgCat.getMsg("Error occured while invoking the service"), e);

          Log.printStack(0, e);

          return;

        }

      }

    } else if (obj == btnAdd) {

      reconstructJTable(ADD_ROW, tblUdaMapping);

    } else if (obj == btnRemove) {

      reconstructJTable(REMOVE_ROW, tblUdaMapping);

    } else if (obj == btnXml) {

      if (btnXml.getActionCommand().equals("XML")){

        // Update the Input SOAP Message using the XPATH in the table
        updateInputMsgUsingXpath(txtInputSoapMsg.getText());

        inputSpane.getViewport().setView(txtInputSoapMsg);

        btnXml.setText(msgCat.getMsg("Table"));

        btnXml.setActionCommand("TABLE");

        setToHiglight();

      }else{

        // Validate SOAP Request Message
        if (!isValidateSoapRequestMessage(txtInputSoapMsg.getText())){

          return;
        }

        populateInputMappingTable(txtInputSoapMsg);

        inputSpane.getViewport().setView(tblInputMapping);

        btnXml.setText(msgCat.getMsg("XML"));

        btnXml.setActionCommand("XML");

      }

    } else if (obj == chkInputUda) {

      JCheckBox cb = (JCheckBox)obj;

      if (cb.isSelected()){

        cbxInputUda.setEnabled(true);

        // The first string UDA is preselected only when one exists. Otherwise nothing is selected,
        // and validateEntries rejects the checkbox state.
        if (getUDAList("STRING").length > 0){

          cbxInputUda.setSelectedIndex(0);

        }

        txtInputSoapMsg.setEditable(false);

        // The current message is saved before the area is cleared, so unchecking the box brings it
        // back.
        previousInputMsg = txtInputSoapMsg.getText();

        txtInputSoapMsg.setText("");

        txtOutputSoapMsg.setText("");

        btnXml.setEnabled(false);

        tblInputMapping.setEnabled(false);

      }else{

        cbxInputUda.setSelectedIndex(-1);

        cbxInputUda.setEnabled(false);

        txtInputSoapMsg.setEditable(true);

        txtInputSoapMsg.setEnabled(true);

        txtInputSoapMsg.setText(previousInputMsg);

        btnXml.setEnabled(true);

        tblInputMapping.setEnabled(true);

      }

    } else if (obj == btnBrw) {

      invokeUDDIBrowser();

    } else if (obj instanceof JMenuItem) {

      JMenuItem mi = (JMenuItem) obj;

      String strToReplace = mi.getName();

      insertSpecialTag(txtInputSoapMsg, strToReplace);

    }

  }

  public void itemStateChanged(ItemEvent event) {

    Log.println(3, "UDDIWebServicesEditor: itemStateChanged " + event.getStateChange());

    if (event.getStateChange() == ItemEvent.SELECTED) {

      Object obj = event.getSource();

      if (obj == cbxOperation || obj == cbxPort || obj == cbxService) {

        JComboBox cb = (JComboBox) obj;

        if (obj == cbxService) {

          String newServiceName = (String)cb.getSelectedItem();

          if (newServiceName != null && !previousServiceName.equalsIgnoreCase(newServiceName)){

            previousServiceName = newServiceName;

          }

        }

        if (obj == cbxPort) {

          String newPortName = (String)cb.getSelectedItem();

          if (newPortName != null && !previousPortName.equalsIgnoreCase(newPortName)){

            previousPortName = newPortName;

          }

        }

        if (obj == cbxOperation) {

          String newOperationName = (String)cb.getSelectedItem();

          if (newOperationName != null && !previousOperationName.equalsIgnoreCase(newOperationName)){

            previousOperationName = newOperationName;

          }

        }

        updateControls(cb);

      }

    }

  }

  public void stateChanged(ChangeEvent evt) {

    Log.println(3, "UDDIWebServicesEditor: stateChanged");

    JTabbedPane pane = (JTabbedPane)evt.getSource();

    int tabIndex = pane.getSelectedIndex();

    // Opening the Operations tab triggers a parse. It does nothing unless the WSDL URL changed.
    if (tabIndex == 1){

       // Operations tab
      parseWsdlAndPopulate("", "", "", false);

    } else if (tabIndex == 2){

      // Input Tab
      setToHiglight();

    }

    // Leaving the Input tab while the table view is showing writes the table values back into the
    // XML, just as the XML button does.
    if (inEditMode && tabIndex != 2 && perviousTabIndex == 2){

      // Means user switching over to any other tab with out clicking the TABLE button

      if (!btnXml.getActionCommand().equalsIgnoreCase("TABLE")){

        updateInputMsgUsingXpath(txtInputSoapMsg.getText());

      }

    }

    perviousTabIndex = tabIndex;

  }

  /**
   * Inserts the given special tag at the caret position of the given text area.
   * @param ta, text area object
   * @param strToReplace, text which is inserted into the text area
   */
  private void insertSpecialTag(JTextArea ta, String strToReplace){

    Log.println(3, "UDDIWebServicesEditor: replaceFlowerBrackets : " + strToReplace);

    try{

      if (strToReplace == null || strToReplace.length() == 0){

        return;
      }

      int caretPos = ta.getCaretPosition();

      javax.swing.text.Document doc = ta.getDocument();

      // Don't check for whether it is entering between another special tag or not
      doc.insertString(caretPos, strToReplace, null);

    }catch (BadLocationException e){

    }

  }

  /**
   * Checks whether the caret is inside field expression or xml expression.
   * @param ta, text component
   * @return boolean, true/false
   */
  protected boolean isCaretBetweenFlowerBrkts(JTextArea ta){

    Log.println(3, "UDDIWebServicesEditor: isCaretBetweenFLowerBrkts :");

    try{

      int caretPos = ta.getCaretPosition();

      String content = ta.getText();

      // The caret counts as inside a tag when a "{{" lies before it and a "}}" lies at or after
      // it. For example, in "a{{Field x}}b" with the caret at 5, stPos is 1 and endPos is 10,
      // giving true. Text between two separate tags also counts.
      int endPos = content.indexOf("}}", caretPos);

      if (endPos == -1){

        return false;
      }

      String subStr = content.substring(0, caretPos);

      int stPos = subStr.lastIndexOf("{{");

      if (stPos == -1){

        return false;

      }

      String actualTag = content.substring(stPos, endPos + 2);

      if (actualTag.startsWith("{{") && actualTag.endsWith("}}")){

        return true;

      }

    }catch(Exception e){

      return false;

    }

    return false;

  }

  /**
   * Parses the wsdl and creates the appropriate beans and then populates the values into the
   * Service , port and Operation drop down lists.
   * @param serviceName, String, name of the service to select in the drop down list
   * @param portName, String, name of the Port to select in the drop down list
   * @param operationName, String, name of the Operation to select in the drop down list
   * @param onLoad, boolean, if true means it is invoked when the editor is being loaded(at that time input msg is not yet set)
   */
  private void parseWsdlAndPopulate(String serviceName, String portName, String operationName, boolean onLoad){

    Log.println(3, "UDDIWebServicesEditor: parseWsdlAndPopulate : " + inEditMode);

    String wsdlUrl = txtWsdlLoc.getText().trim();

    // The WSDL is parsed again only when the trimmed URL differs from the last one that parsed
    // successfully, compared ignoring case. Returning to the tab with the same URL keeps the
    // current selections.
    if (!inEditMode || wsdlUrl.length() <= 0 || wsdlUrl.equalsIgnoreCase(previousWsdlUrl)){

      return;

    }

    if (!previousWsdlUrl.equalsIgnoreCase(wsdlUrl)){

      try{

        WSDLParser builder = new WSDLParser();

        // Now starts parsing wsdl file, a list of beans will be constructed at the end of it
        // Which has all the information (WebService , Port , Operation ) about the given wsdl file
        serviceList = builder.parseWSDL(wsdlUrl);

        previousWsdlUrl = wsdlUrl;

      }catch(Exception e){

          Log.printStack(0, e);

          serviceList = Collections.synchronizedList(new ArrayList());

          // After a failure the previous URL is cleared, so the next visit to the Operations tab
          // tries to parse again.
          previousWsdlUrl = "";

          WindowUtil.errDlg(19508, e.getMessage());

          tabbedPaneWs.setSelectedIndex(0);

          return;
      }

      // Remove Item Listener
      removeListener();

      // Clear All the components
      cbxService.removeAllItems();

      cbxPort.removeAllItems();

      cbxOperation.removeAllItems();

      // Populate the service,port and operations in the corresponding combo boxes
      Iterator iter1 = serviceList.iterator();

      int i = 0;

      while (iter1.hasNext()) {

        ServiceInfo service = (ServiceInfo) iter1.next();

        Iterator iter2 = service.getPorts();

        cbxService.addItem(service.getName());

        // When a stored name is given, only the service, port and operation that match it
        // (ignoring case) are selected, and only their children are added. Otherwise the first
        // entry is selected and only its children are added.
        if (!brandNewAction && serviceName != null && serviceName.length() != 0){

          if (service.getName().equalsIgnoreCase(serviceName)){

            cbxService.setSelectedItem(serviceName);

          }else{

            i++;

            continue;

          }

        }else if (i == 0){

          // Select the first item
          cbxService.setSelectedIndex(0);

        }else{

          i++;

          continue;

        }

        int j = 0;

        while (iter2.hasNext()) {

          PortInfo port = (PortInfo) iter2.next();

          cbxPort.addItem(port.getName());

          if (!brandNewAction && portName != null && portName.length() != 0){

            if (port.getName().equalsIgnoreCase(portName)){

              cbxPort.setSelectedItem(portName);

            }else{

              j++;

              continue;

            }

          }else if (j == 0){

            // Select the first item
            cbxPort.setSelectedIndex(0);

          }else{

            j++;

            continue;

          }

          Iterator iter3 = port.getOperations();

          int k = 0;

          while (iter3.hasNext()) {

            OperationInfo operInfo = (OperationInfo) iter3.next();

            cbxOperation.addItem(operInfo.getName());

            if (!brandNewAction && operationName != null && operationName.length() != 0){

              if (operInfo.getName().equalsIgnoreCase(operationName)){

                cbxOperation.setSelectedItem(operationName);

              }

            }else if (j == 0){

              cbxPort.setSelectedIndex(0);

            }

            k++;

          }

          j++;

        }

        i++;

      }

    }

    // Add Item Listener again
    addListener();

    // On load the stored request message must stay. Later refreshes replace it with the WSDL
    // sample for the selected operation.
    if (!onLoad){

      setInputSoapMessageText();

    }

  }

  /**
   * This method updates the drop down list based on the selection of the dependent drop down list values.
   * @param objGotChanged, Object, GUI Obejct whose value changed and depending on it the available values
   *                               will be selected in the remaining two combo boxes
   */
  private void updateControls(JComboBox objGotChanged) {

    Log.println(3, "UDDIWebServicesEditor: updateControls");

    if (objGotChanged == null){

      return;

    }

    String toBeSelectedPort = "";

    String toBeSelectedOperation = "";

    String srvName = (String)cbxService.getSelectedItem();

    String ptName = (String)cbxPort.getSelectedItem();

    if (objGotChanged == cbxService){

      Iterator iter1 = serviceList.iterator();

      int i = 0;

      while (iter1.hasNext()) {

        ServiceInfo service = (ServiceInfo) iter1.next();

        Iterator iter2 = service.getPorts();

        if (srvName.equalsIgnoreCase(service.getName())){

          // Port and operation listeners are detached while both lists are refilled. Without this,
          // each addItem or setSelectedItem would fire itemStateChanged and call updateControls
          // again part way through the rebuild.
          cbxPort.removeItemListener(this);

          cbxOperation.removeItemListener(this);

          // Clear All the components
          cbxPort.removeAllItems();

          cbxOperation.removeAllItems();

          int j = 0;

          while (iter2.hasNext()) {

            PortInfo port = (PortInfo) iter2.next();

            cbxPort.addItem(port.getName());

            if (j == 0){

              toBeSelectedPort = port.getName();

            }

            // Operations !!!
            Iterator iter3 = (j == 0) ? port.getOperations() : Collections.EMPTY_LIST.iterator();

            int k = 0;

            while (iter3.hasNext()) {

              OperationInfo operInfo = (OperationInfo) iter3.next();

              cbxOperation.addItem(operInfo.getName());

              if (k == 0){

                toBeSelectedOperation = operInfo.getName();

              }

              k++;

            }

            j++;

          }

          // After a service change the first port and the first operation seen are selected. The
          // operation list holds the operations of the first port only.
          cbxPort.setSelectedItem(toBeSelectedPort);

          cbxOperation.setSelectedItem(toBeSelectedOperation);

          cbxPort.addItemListener(this);

          cbxOperation.addItemListener(this);

        }

        i++;

      }// While

    }

    if (objGotChanged == cbxPort){

      Iterator iter1 = serviceList.iterator();

      int i = 0;

      while (iter1.hasNext()) {

        ServiceInfo service = (ServiceInfo) iter1.next();

        Iterator iter2 = service.getPorts();

        if (srvName.equalsIgnoreCase(service.getName())){

          int j = 0;

          while (iter2.hasNext()) {

            PortInfo port = (PortInfo) iter2.next();

            if (!ptName.equalsIgnoreCase(port.getName())){

              j++;

              continue;

            }

            cbxOperation.removeItemListener(this);

            cbxOperation.removeAllItems();

            // Operations !!!
            Iterator iter3 = port.getOperations();

            int k = 0;

            while (iter3.hasNext()) {

              OperationInfo operInfo = (OperationInfo) iter3.next();

              cbxOperation.addItem(operInfo.getName());

              if (k == 0){

                toBeSelectedOperation = operInfo.getName();

              }

              k++;

            }

            cbxOperation.setSelectedItem(toBeSelectedOperation);

            cbxOperation.addItemListener(this);

            j++;

          }

        }

        i++;

      }// while

    }

    // Any service or port change replaces the request message with the WSDL sample, which drops
    // unsaved edits.
    setInputSoapMessageText();

  }

  /**
   * Updates the input message text with the soap request message found in the WSDL by selecting the corresponding operation
   * which in turn got defined in the it binding element against a particular port for a given service.
   */
  private void setInputSoapMessageText(){

    Log.println(3, "UDDIWebServicesEditor: setInputSoapMessageText");

    String opName = (String)cbxOperation.getSelectedItem();

    String ptName = (String)cbxPort.getSelectedItem();

    String srvName = (String)cbxService.getSelectedItem();

    Log.println(3, "setInputSoapMessageText >>> Current values  : " + opName + " >>> " + ptName + " >>> " + srvName);

    Iterator iter1 = serviceList.iterator();

    while (iter1.hasNext()) {

        ServiceInfo service = (ServiceInfo) iter1.next();

        if (!service.getName().equalsIgnoreCase(srvName)){

          continue;

        }

        Iterator iter2 = service.getPorts();

        while (iter2.hasNext()) {

          PortInfo port = (PortInfo) iter2.next();

          if (!port.getName().equalsIgnoreCase(ptName)){

            continue;

          }

          Iterator iter3 = port.getOperations();

          while (iter3.hasNext()) {

            OperationInfo operInfo = (OperationInfo) iter3.next();

            if (!operInfo.getName().equalsIgnoreCase(opName)){

              continue;

            }

            // The SOAP action and endpoint are taken from the selected operation. The Test button
            // uses them, and updateAction stores them as additional parameters.
            txtInputSoapMsg.setText(operInfo.getRequestSoapMessage());

            soapAction = operInfo.getSoapActionURI();

            serviceEndPointUrl = operInfo.getTargetURL();

            // The sample is remembered so that unchecking "Pick SOAP Request from UDA" can restore
            // it.
            previousInputMsg = txtInputSoapMsg.getText();

            // Populate Input mapping Table
            populateInputMappingTable(txtInputSoapMsg);

            return;

          }

        }

      }

  }

  /**
   * Enable/Disable controls based on the status of the editor 'inEditMode'
   */
  private void enableControls()
  {
    Log.println(3, "UDDIWebServicesEditor: enableControls");

    // Enable/disable the controls based on the mode has that the editor
    txtName.setEnabled(inEditMode);

    txtDesc.setEnabled(inEditMode);

    txtWsdlLoc.setEnabled(inEditMode);

    btnBrw.setEnabled(inEditMode);

    cbxService.setEnabled(inEditMode);

    cbxPort.setEnabled(inEditMode);

    cbxOperation.setEnabled(inEditMode);

    cbxInputUda.setEnabled(inEditMode);

    // SOAP Request Msg is disabled only if it is not in the brand new Action mode
    if (brandNewAction){

      chkInputUda.setSelected(false);

      cbxInputUda.setSelectedIndex(-1);

      cbxInputUda.setEnabled(false);

      txtInputSoapMsg.setEnabled(true);

    }else if (inEditMode) {

      // Enable the inputUda if it has some item selected
      if (cbxInputUda.getSelectedIndex() == -1){

        chkInputUda.setSelected(false);

        cbxInputUda.setEnabled(false);

        txtInputSoapMsg.setEnabled(true);

      }else{

        chkInputUda.setSelected(true);

        cbxInputUda.setEnabled(true);

        txtInputSoapMsg.setEnabled(false);

      }

    }else{

      chkInputUda.setEnabled(inEditMode);

      cbxInputUda.setEnabled(inEditMode);

      txtInputSoapMsg.setEnabled(inEditMode);

    }

    tblInputMapping.setEnabled(inEditMode);

    tblUdaMapping.setEnabled(inEditMode);

    btnAdd.setEnabled(inEditMode);

    btnRemove.setEnabled(inEditMode);

    btnShowRespMsg.setEnabled(inEditMode);

    txtUserName.setEnabled(inEditMode);

    txtPwd.setEnabled(inEditMode);

    // Disabled fields keep black text, so values stay readable in view-only mode.
    txtName.setDisabledTextColor(Color.black);

    txtDesc.setDisabledTextColor(Color.black);

    txtWsdlLoc.setDisabledTextColor(Color.black);

    txtInputSoapMsg.setDisabledTextColor(Color.black);

    txtUserName.setDisabledTextColor(Color.black);

    txtPwd.setDisabledTextColor(Color.black);

    btnOk.setEnabled(inEditMode);

  }

  /**
   * getUDAList -- Collect all UDAs in the plan of the given type ("*" for all types).
   * @return Array of String containing UDA names
   */
  private String[] getUDAList(String type) {

    Log.println(3, "UDDIWebServicesEditor: getUDAList");

    String[] udaList = new String[0];

    Vector udasOfIntrest = new Vector();

    try {

      DataItemRef[] drefs;

      if (plan != null) {

        drefs = plan.getDataItemRefs();

        if (drefs != null) {

          for (int i = 0; i < drefs.length; i++) {

            if (type.equalsIgnoreCase(drefs[i].getType()) ||
                type.equals("*")) {

              udasOfIntrest.add(drefs[i].getName());

            }

          }

        }

      }

      udaList = new String[udasOfIntrest.size()];

      udasOfIntrest.toArray(udaList);

    } catch (Exception e) {

      Log.printStack(0, e);

      Log.println(0, "No UDAs will be populated.");

    }

    return udaList;

  }

  /**
   * buildUI -- Build the user interface programmatically for the Web Service Action Editor
   *
   * This method <i>must</i> be invoked before {@see populateValues} to ensure that the user interface
   * has been initialized prior to any requests to populate the UI.
   */
  private void buildUI()
  {

    Log.println(3, "UDDIWebServicesEditor: buildUI");

    // Dialog Panel
    dlg = new JDialog();

    dlg.setTitle(msgCat.getMsg("Action editor") + " - " +
        msgCat.getMsg("WebServices"));

    // Main panel
    mainPanel = new JPanel();

    // OK Button
    btnOk = new JButton();

    // Cancel Button
    btnCancel = new JButton();

    // Help Button
    btnHelp = new JButton();

    dlg.setSize(700, 435);

    // Main Panel
    mainPanel.setLayout(null);

    dlg.getContentPane().add(mainPanel);

    mainPanel.setBounds(0, 0, 700, 435);

    // Tabbed pane
    tabbedPaneWs = new JTabbedPane();

    // General Tab
    generalTab      = makeGeneralTab();

    tabbedPaneWs.add(generalTab);

    // Operations Tab
    operationsTab   = makeOperationsTab();

    tabbedPaneWs.add(operationsTab);

    // Input Tab
    inputTab        = makeInputTab();

    tabbedPaneWs.add(inputTab);

    // Output Tab
    outputTab       = makeOutputTab();

    tabbedPaneWs.add(outputTab);

    // Security Tab
    securityTab     = makeSecurityTab();

    tabbedPaneWs.add(securityTab);

    // Test tab
    testTab         = makeTestTab();

    tabbedPaneWs.add(testTab);


    btnOk.setText(msgCat.getMsg("OK"));

    mainPanel.add(btnOk);

    btnOk.setBounds(237, 380, 74, 25);


    btnCancel.setText(msgCat.getMsg("Cancel"));

    mainPanel.add(btnCancel);

    btnCancel.setBounds(322, 380, 74, 25);


    btnHelp.setText(msgCat.getMsg("Help"));

    mainPanel.add(btnHelp);

    btnHelp.setBounds(407, 380, 74, 25);


    mainPanel.add(tabbedPaneWs);

    tabbedPaneWs.setBounds(0, 0, 696, 372);

    tabbedPaneWs.setSelectedIndex(0);

    tabbedPaneWs.setSelectedComponent(generalTab);

    tabbedPaneWs.setTitleAt(0, msgCat.getMsg("General"));

    tabbedPaneWs.setTitleAt(1, msgCat.getMsg("Operations"));

    tabbedPaneWs.setTitleAt(2, msgCat.getMsg("Input"));

    tabbedPaneWs.setTitleAt(3, msgCat.getMsg("Output"));

    tabbedPaneWs.setTitleAt(4, msgCat.getMsg("Security"));

    tabbedPaneWs.setTitleAt(5, msgCat.getMsg("Test"));

    // Add Action listeners
    btnOk.addActionListener(this);

    btnCancel.addActionListener(this);

    btnHelp.addActionListener(this);

    btnAdd.addActionListener(this);

    btnRemove.addActionListener(this);

    btnShowRespMsg.addActionListener(this);

    btnBrw.addActionListener(this);

    chkInputUda.addActionListener(this);

    // Implements ChangeListener interface
    tabbedPaneWs.addChangeListener(this);

    // Implements ItemStateChanged interface
    cbxService.addItemListener(this);

    cbxPort.addItemListener(this);

    cbxOperation.addItemListener(this);

    // Construct popup menu and add item listeners.
    createPopupMenu();

    dlg.setVisible(false);

    dlg.setResizable(false);

    dlg.setModal(true);

    WindowUtil.center(dlg);

  }

  /**
   * Method for making general panel, controls and ranges.
   * @return JPanel
   */
  private JPanel makeGeneralTab(){

    Log.println(3, "UDDIWebServicesEditor: makeGeneralTab");

    // Main panel
    generalTab = new JPanel();

    // Name Label
    lblName = new JLabel();

    // Name Text Field
    txtName = new JTextField();

    // Description Label
    lblDesc = new JLabel();

    // Description text Area
    txtDesc = new JTextArea();

    // Wsdl Location Label
    lblWsdlLoc = new JLabel();

    // Wsdl Location Text area
    txtWsdlLoc = new JTextField();

    // Browse button
    btnBrw = new JButton();

    descSpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);


    txtDesc.setLineWrap(true);
    txtDesc.setWrapStyleWord(true);

    generalTab.setLayout(null);

    generalTab.setBounds(2, 24, 691, 345);

    generalTab.setVisible(false);

    lblName.setText(msgCat.getMsg("Action name"));

    generalTab.add(lblName);

    lblName.setBounds(20, 12, 100, 25);

    generalTab.add(txtName);

    txtName.setBounds(128, 12, 465, 25);

    lblDesc.setText(msgCat.getMsg("Notes"));

    generalTab.add(lblDesc);

    lblDesc.setBounds(20, 48, 100, 25);

    descSpane.getViewport().setView(txtDesc);
    descSpane.setBounds(128, 48, 465, 120);
    generalTab.add(descSpane);

    lblWsdlLoc.setText(msgCat.getMsg("WSDL Location"));

    generalTab.add(lblWsdlLoc);

    lblWsdlLoc.setBounds(20, 180, 100, 21);

    generalTab.add(txtWsdlLoc);

    txtWsdlLoc.setBounds(128, 180, 465, 25);

    btnBrw.setText(msgCat.getMsg("Browse"));

    btnBrw.setBounds(596, 180, 80, 25);

    generalTab.add(btnBrw);

    return generalTab;

  }

  /**
   * Method for making the operations tab panel, controls and ranges
   * @return JPanel
   */
  private JPanel makeOperationsTab(){

    Log.println(3, "UDDIWebServicesEditor: makeOperationsTab");

    // Main panel
    operationsTab = new JPanel();

    // Service Label
    lblService = new JLabel();

    // Service Combobox
    cbxService = new JComboBox();

    // Port Label
    lblPort = new JLabel();

    // Port ComboBox
    cbxPort = new JComboBox();

    // Operation Label
    lblOperation = new JLabel();

    // OperationComboBox
    cbxOperation = new JComboBox();

    operationsTab.setLayout(null);

    operationsTab.setBounds(2, 24, 691, 345);

    // Add Service Label
    lblService.setText(msgCat.getMsg("Service"));

    operationsTab.add(lblService);

    lblService.setBounds(20, 12, 100, 20);

    // Add Service Combobox
    operationsTab.add(cbxService);

    cbxService.setBounds(128, 12, 465, 27);

    // Add Port label
    lblPort.setText(msgCat.getMsg("Port"));

    operationsTab.add(lblPort);

    lblPort.setBounds(20, 60, 100, 20);

    // Add Port Combobox
    operationsTab.add(cbxPort);

    cbxPort.setBounds(128, 60, 465, 27);

    // Add Operation label
    lblOperation.setText(msgCat.getMsg("Operation"));

    operationsTab.add(lblOperation);

    lblOperation.setBounds(20, 108, 100, 20);

    // Add Operation Combobox
    operationsTab.add(cbxOperation);

    cbxOperation.setBounds(128, 108, 465, 27);

    return operationsTab;

  }

  /**
   * Method for making input tab panel, controls and ranges.
   * @return JPanel
   */
  private JPanel makeInputTab(){

    Log.println(3, "UDDIWebServicesEditor: makeInputTab");

    // Create JTable with the no of rows and columns and empty data, we need this to create the instance of TableModel
    Object[][] rows = getBlankTableData(MIN_NO_OF_ROWS, MIN_NO_OF_COLS);

    createInputTable(columnNamesForInputMapping, rows);

    // Main panel
    inputTab = new JPanel();

    // Check box to hold 'pick message from UDA'
    chkInputUda = new JCheckBox();

    // Pick input from UDA label
    lblPickInputUda = new JLabel();

    // Label to hold 'Soap Request msg'
    lblInputSoapMsg = new JLabel();

    // Button showing 'XML' or 'Table' which helps in editing the input msg either as xml or table
    btnXml = new JButton();

    // Drop down list with string UDA names (cbxInputUda)
    cbxInputUda = new JComboBox();

    // TextArea, holds xml
    txtInputSoapMsg = new JTextArea();
    
    // The focus listener on the message area is attached once, here, when the tab is built.
    txtInputSoapMsg.addFocusListener(new InputSoapMsgFocusListener(this));

    inputSpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    txtInputSoapMsg.setLineWrap(true);

    txtInputSoapMsg.setWrapStyleWord(true);

    // A tab size of 0 keeps tab characters in the XML from taking extra width.
    txtInputSoapMsg.setTabSize(0);

    enableUndoInTextArea(txtInputSoapMsg);

    // Main panel
    inputTab.setLayout(null);

    inputTab.setBounds(2, 24, 691, 345);

    // Add pick input from uda checkbox
    inputTab.add(chkInputUda);

    chkInputUda.setBounds(20, 12, 17, 14);

    // Pick input from UDA label
    lblPickInputUda.setText(msgCat.getMsg("Pick SOAP Request from UDA"));

    // Add Xml/Table button
    btnXml.setText(msgCat.getMsg("XML"));

    btnXml.setActionCommand("XML");

    btnXml.setBounds(597, 48, 74, 24);

    inputTab.add(btnXml);

    // Add Pick from UDA label
    inputTab.add(lblPickInputUda);

    lblPickInputUda.setBounds(44, 10, 180, 20);

    // Add input soap message label
    lblInputSoapMsg.setText(msgCat.getMsg("SOAP Request Message"));

    inputTab.add(lblInputSoapMsg);

    lblInputSoapMsg.setBounds(20, 48, 160, 20);

    // Add Input soap combobox
    inputTab.add(cbxInputUda);

    cbxInputUda.setBounds(236, 12, 436, 27);

    // Input mapping pane
    inputSpane.getViewport().setView(tblInputMapping);

    inputSpane.setBounds(20, 84, 650, 240);

    inputTab.add(inputSpane);

    // Add the items into the uda combobox
    String[] udaList = getUDAList("STRING");

    for (int i = 0; i < udaList.length; i++){

      // Only string UDAs can supply the request message.
      cbxInputUda.addItem((String)udaList[i]);

    }

    // Add Action Listener
    btnXml.addActionListener(this);

    return inputTab;

  }

  /**
   * Method for making output tab panel, controls and ranges.
   * @return JPanel
   */
  private JPanel makeOutputTab(){

    Log.println(3, "UDDIWebServicesEditor: makeOutputTab");

    // Main panel
    outputTab = new JPanel();

    // UDA Mapping label
    lblUdaMapping = new JLabel();

    // Create JTable with the no of rows and columns and empty data, we need this to create the instance of TableModel
    Object[][] rows = getBlankTableData(MAX_NO_OF_ROWS, MIN_NO_OF_COLS);

    createOutputTable(columnNamesForUdaMapping, rows);

    // Add Button
    btnAdd = new JButton();

    // Remove Button
    btnRemove = new JButton();

    // Show Response Message
    btnShowRespMsg = new JButton();

    // Scroll Pane
    xpathSpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    // Main panel
    outputTab.setLayout(null);

    outputTab.setBounds(2, 24, 691, 345);

    // Add UDA Mapping label
    lblUdaMapping.setText(msgCat.getMsg("UDA Mapping"));

    outputTab.add(lblUdaMapping);

    lblUdaMapping.setBounds(20, 12, 108, 25);

    // Add Add button
    btnAdd.setText(msgCat.getMsg("Add"));

    outputTab.add(btnAdd);

    btnAdd.setBounds(502, 12, 80, 25);

    // Add Remove Button
    btnRemove.setText(msgCat.getMsg("Remove"));

    outputTab.add(btnRemove);

    btnRemove.setBounds(584, 12, 80, 25);

    // Add XPath JTable
    xpathSpane.getViewport().setView(tblUdaMapping);

    xpathSpane.setBounds(20, 48, 650, 280);

    outputTab.add(xpathSpane);

    // Show Sample Response Message
    btnShowRespMsg.setText(msgCat.getMsg("Sample Response Message"));

    outputTab.add(btnShowRespMsg);

    btnShowRespMsg.setBounds(464, 300, 200, 25);

    return outputTab;

  }

  /**
   * Method for making security tab panel, controls and ranges.
   * @return JPanel
   */
  private JPanel makeSecurityTab(){

    Log.println(3, "UDDIWebServicesEditor: makeSecurityTab");

    // Main panel
    securityTab = new JPanel();

    // User Name Label
    lblUserName = new JLabel();

    // User Name Text Field
    txtUserName = new JTextField();

    // Password Label
    lblPwd = new JLabel();

    // Password TextField
    txtPwd = new JPasswordField();

    // Main panel
    securityTab.setLayout(null);

    tabbedPaneWs.add(securityTab);

    securityTab.setBounds(2, 24, 691, 345);

    securityTab.setVisible(false);

    // Add user name label
    lblUserName.setText(msgCat.getMsg("User Name"));

    securityTab.add(lblUserName);

    lblUserName.setBounds(20, 12, 100, 25);

    // Add user name text field
    securityTab.add(txtUserName);

    txtUserName.setBounds(128, 12, 465, 25);

    // Add Password label
    lblPwd.setText(msgCat.getMsg("Password"));

    securityTab.add(lblPwd);

    lblPwd.setBounds(20, 48, 100, 25);

    // Add Password Field
    securityTab.add(txtPwd);

    txtPwd.setBounds(128, 48, 465, 27);

    return securityTab;

  }

  /**
   * Method for making test tab panel, controls and ranges.
   * @return JPanel
   */
  private JPanel makeTestTab(){

    Log.println(3, "UDDIWebServicesEditor: makeTestTab");

    // Main panel
    testTab = new JPanel();

    // Test Button
    btnTest = new JButton();

    // Text area to hold out xml
    txtOutputSoapMsg = new JTextArea();

    testOutputSpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    // SOAP Response Message label
    lblOutputSoapMsg = new JLabel();

    txtOutputSoapMsg.setLineWrap(true);

    txtOutputSoapMsg.setWrapStyleWord(true);

    txtOutputSoapMsg.setTabSize(0);

    // Main panel
    testTab.setLayout(null);

    testTab.setBounds(2, 24, 691, 345);

    // Add Test Button
    btnTest.setText(msgCat.getMsg("Test"));

    btnTest.setActionCommand("TEST");

    btnTest.setBounds(20, 12, 74, 24);

    testTab.add(btnTest);

    // Add SOAP Response Message label
    lblOutputSoapMsg.setText(msgCat.getMsg("SOAP Response Message"));

    lblOutputSoapMsg.setBounds(20, 48, 160, 20);

    testTab.add(lblOutputSoapMsg);

    // Add Output XmlArea
    testOutputSpane.getViewport().setView(txtOutputSoapMsg);

    testOutputSpane.setBounds(20, 84, 650, 240);

    testTab.add(testOutputSpane);

    // Add Action Listener
    btnTest.addActionListener(this);

    return testTab;

  }

  /**
   * This method initializes and populates the output table model with the supplied colHeadings
   * and the data
   * @param colHeadings
   * @param rows
   */
  private void createOutputTable(String[] colHeadings, Object[][] rows) {

    Log.println(3, "UDDIWebServicesEditor: createOutputTable");

    // Object to hold UDA Names
    JComboBox cbxUdaNames = new JComboBox();

    // Get the list of UDA Names (of all types)
    String[] udaList = getUDAList("*");

    // The output mapping offers UDAs of every type.
    for (int i = 0; i < udaList.length; i++){

      cbxUdaNames.addItem((String)udaList[i]);

    }

    // Tie the data in the table to the table model
    tblUdaMapping = new UdaMappingTable(this, rows, colHeadings);

    // Set the column widths
    TableColumn udaColumn = tblUdaMapping.getColumnModel().getColumn(0);

    // Add the cell editor
    udaColumn.setCellEditor(new DefaultCellEditor(cbxUdaNames));

    // Set the size of the cell
    udaColumn.setPreferredWidth(125);

    // xpath cell
    JTextField xpTxt = new JTextField();

    // Set the column widths
    TableColumn xpathColumn = tblUdaMapping.getColumnModel().getColumn(1);

    // Add the cell editor
    xpathColumn.setCellEditor(new DefaultCellEditor(xpTxt));

    // Set the size of the cell
    xpathColumn.setPreferredWidth(300);

    // Add the table to the scroll pane
    xpathSpane.getViewport().add(tblUdaMapping);

    // Allow row selection
    tblUdaMapping.setRowSelectionAllowed(true);

    // Add the focus listener
    tblUdaMapping.addFocusListener(new UdaMappingFocusListener(this));

  }


  /**
   * This method initializes and populates the input table model with the supplied colHeadings
   * and the data
   * @param colHeadings
   * @param rows
   */
  private void createInputTable(String[] colHeadings, Object[][] rows){

    Log.println(3, "UDDIWebServicesEditor: createInputTable");

    // Object to hold UDA Names
    JComboBox cbxUdaList = new JComboBox();

    // The value column accepts free text as well as UDA names.
    cbxUdaList.setEditable(true);

    // Get the list of UDA Names (of all types)
    String[] udaList = getUDAList("*");

    for (int i = 0; i < udaList.length; i++){

      cbxUdaList.addItem((String)udaList[i]);

    }

    /* Update the value column contents to with appropriate udas only if it has prefixed "{{Field " */

    Object[][] modifiedRows = new Object[rows.length][2];

    for (int i = 0; i < rows.length; i++){

      Object[] aRow = rows[i];

      // Each row must hold a non-null String in column 1. getBlankTableData fills cells with ""
      // and SAXHandler fills them with at least " ", so trim always has a value to work on.
      String valueToUpdate = ((String)aRow[1]).trim();

      if ((valueToUpdate.startsWith("{{Field") && valueToUpdate.endsWith("}}"))){

        // "{{Field" is 7 characters long, so the UDA name starts at offset 7 and ends at the first
        // "}". For example, "{{Field Amount }}" becomes "Amount" after the trim. This is undone in
        // updateInputMsgUsingXpath, which wraps a cell value that matches a UDA name back into a
        // field expression.
        valueToUpdate = valueToUpdate.substring(7, valueToUpdate.indexOf("}")).trim();

        aRow[1] = valueToUpdate;
      }

      modifiedRows[i] = aRow;

    }

    // Tie the data in the table to the table model
    tblInputMapping = new InputMappingTable(this, modifiedRows, colHeadings);

    // Set the size of the cell - xpath column
    TableColumn symbolColumn = tblInputMapping.getColumn(colHeadings[0]);

    symbolColumn.setPreferredWidth(225);

    // Set the column widths - UDA Cell
    TableColumn udaColumn = tblInputMapping.getColumn(colHeadings[1]);

    // Add the cell editor
    udaColumn.setCellEditor(new DefaultCellEditor(cbxUdaList));

    // Set the size of the cell
    udaColumn.setPreferredWidth(200);

    // Add the table to the scroll pane
    inputSpane.getViewport().add(tblInputMapping);

    tblInputMapping.setRowSelectionAllowed(false);

    // Add the focus listener
    tblInputMapping.addFocusListener(new InputMappingFocusListener(this));

  }

  /**
   * This method populates the contents into input mapping table from the soap request message
   * @param ta, input soap message text area object
   */
  final void populateInputMappingTable(JTextArea ta){

   Log.println(3, "UDDIWebServicesEditor: populateInputMappingTable : " + ta.getText());

   // An empty message returns early, which leaves the previous input table in place.
   if (ta.getText() == null || ta.getText().trim().length() == 0){

     return;

   }

   Vector orgVect = new Vector();

   try{

     InputStream strBufInStrm = new ByteArrayInputStream(ta.getText().getBytes("UTF-8"));

     // Create an instance of a SAX parser factory
     SAXParserFactory spf = SAXParserFactory.newInstance();

     // Do not resolve external entities
     spf.setFeature("http://xml.org/sax/features/external-general-entities", false);

     spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

     // Obtain the SAXParser instance from the factory
     SAXParser saxParser = spf.newSAXParser();

     XMLReader myReader = saxParser.getXMLReader();

     DefaultHandler handler = new SAXHandler(orgVect);

     myReader.setContentHandler(handler);

     InputSource is = new InputSource(strBufInStrm);

     myReader.parse(is);

   }catch(Exception e){

     Log.printStack(0, e);

     WindowUtil.errDlg(19508, e.getMessage());

     // On a parse error the table is not rebuilt, so it keeps the rows from the last successful
     // parse.
     return;

   }

   // Do not show the envelope, header, body xpaths in the table
   Vector vect = new Vector();

   Enumeration en = orgVect.elements();

   while(en.hasMoreElements()){

     Object[] row = (Object[])en.nextElement();

     String xpath = (String)row[0];

     if (!ignoreXPath(xpath)){

       vect.add(row);
     }

   }

   Object[][] rows = new Object[vect.size()][2];

   // Add the rows in reverse order of parsing
   int j = 0;

   // Rows are added at each end tag, so a parent follows its children. Walking the list backwards
   // puts the last-closed element (the outermost one that was kept) at the top of the table.
   for (int i = vect.size() - 1; i >= 0; i --){

     Object[] row = (Object[])vect.elementAt(i);

     rows[j] = row;

     j ++;

   }

   createInputTable(columnNamesForInputMapping, rows);

  }

  /**
   * Reverse update the input message with the user modified xpath and value, under the given soap message request input.
   * @param inputRequestMsgXml, String,input request soap message
   */
  private void updateInputMsgUsingXpath(String inputRequestMsgXml){

    Log.println(3, "UDDIWebServicesEditor: updateInputMsgUsingXpath : " + inputRequestMsgXml);

    if (inputRequestMsgXml == null || inputRequestMsgXml.length() == 0){

      return;
    }


    try{

      // Put a space into empty elements
      inputRequestMsgXml = inputRequestMsgXml.replaceAll("></","> </");

      Document doc = DOMUtils.convertStringToDocument(inputRequestMsgXml, true, true);

      for (int i = 0; i < tblInputMapping.getRowCount(); i ++){

        String xpathExpr = (String)tblInputMapping.getValueAt(i, 0);

        if (xpathExpr == null || xpathExpr.trim().length() == 0){

          continue;
       }

        String valueToUpdate = ((String)tblInputMapping.getValueAt(i, 1)).trim();

        // Turn a UDA name into a field expression
        String[] udaList = getUDAList("*");

        for (int j = 0; j < udaList.length; j++){

          // A value that matches a UDA name, ignoring case, is written into the XML as "{{Field
          // name}}". Any other value is written as literal text, so a literal that happens to
          // equal a UDA name also becomes a field expression.
          if (valueToUpdate.equalsIgnoreCase((String)udaList[j])){

            valueToUpdate = "{{Field " + valueToUpdate + "}}";
            break;
          }

         }

        if (valueToUpdate == null || valueToUpdate.length() == 0){

          // Empty values are stored as a single space, which keeps the text node in place so the
          // element can be mapped again on the next round trip.
          valueToUpdate = " ";
        }

        Log.println(0, "UDDIWebServicesEditor: updateInputMsgUsingXpath - Xml: " + inputRequestMsgXml);

        Log.println(0, "UDDIWebServicesEditor: updateInputMsgUsingXpath: Updating xml with Xpath: " + xpathExpr + " with value : " + valueToUpdate);

        XPATHUtils.updateDomUsingXPath(doc, xpathExpr, valueToUpdate);

      }

      // The text area is replaced with the reserialized DOM. Formatting, and anything the DOM
      // round trip does not keep, can change even when no cell was edited.
      txtInputSoapMsg.setText(DOMUtils.convertDomToString(doc));

    }catch(Exception e){

      Log.println(0, "Unable to update the Input Soap Message using the XPATH : " + e.getMessage());

      Log.printStack(0, e);

    }

  }

  /**
   * This method returns true or false based on the given node type
   * @param node, Node,
   * @return boolean, true/false
   */
  private boolean isTextNode(Node node){

    if (node == null){

      return false;
    }

    short nodeType = node.getNodeType();

    return (nodeType == Node.CDATA_SECTION_NODE || nodeType == Node.TEXT_NODE);

  }

  /**
   * This method manipulate the data in the JTable. Row can be added or deleted
   * based on the flag. And finally the model will be reconstructed and assigned back to the JTable.
   * @param flag, To add or remove the row
   * @param table, JTable on which the operation is being performed
   */
  private void reconstructJTable(int flag, JTable table){

    Log.println(3, "UDDIWebServicesEditor: reconstructJTable");

    TableModel model = table.getModel();

    int rCount = model.getRowCount();

    int cCount = model.getColumnCount();

    Vector vect = new Vector();

    for (int i = 0; i < rCount; i++){

      Object[] rowData = new Object[cCount];

      for (int j = 0; j < cCount; j++){

        rowData[j] = model.getValueAt(i, j);

      }

      vect.add(rowData);

    }

    if (flag == ADD_ROW){

      // A new row holds "" in both columns, so trim and the validation checks never see null.
      vect.add(new Object[] {"", ""});

    } else if (flag == REMOVE_ROW){

      // Get the selected row and re construct the table by removing the selected rows
      if (table.getSelectedRowCount() <= 0){

        return;

      }

      int[] rowsToDelete = table.getSelectedRows();

      //Delete the corresponding elements from the vector in the descending order, otherwise index will fail
      Integer[] rtd = new Integer[rowsToDelete.length];

      for (int i = 0; i < rowsToDelete.length; i++){

        rtd[i] = new Integer(rowsToDelete[i]);

      }

      // Selected rows are removed from the highest index down, so earlier removals never shift the
      // indexes still waiting to be removed. For example, selecting 1 and 3 removes 3 and then 1.
      Arrays.sort(rtd, Collections.reverseOrder());

      for (int i = 0; i < rtd.length; i ++){

        vect.removeElementAt(rtd[i].intValue());

      }

    }

    Object[][] modifiedData = new Object[vect.size()][cCount];

    int i = 0;

    Enumeration en = vect.elements();

    while(en.hasMoreElements()){

      Object[] row = (Object[])en.nextElement();

      modifiedData[i] = row;

      i ++;

    }

    // The output table is always rebuilt with a new model, so the rows are copied out first.
    createOutputTable(columnNamesForUdaMapping, modifiedData);

  }

  /**
   * Constructs the xml containing UDA name, type and xpath against the output message
   * from the UDAMappingTable Table
   * @param workflowPlan, Plan holding the UDA definitions
   * @param tblUdaMapping, JTable with the UDA mapping
   * @return String
   * @throws Exception
   */
  public static String constructDataMappingXML(Plan workflowPlan, JTable tblUdaMapping) throws Exception{

    // Construct the Data mapping xml against the output message from the UDAMappingTable (Jtable)

    Log.println(3, "UDDIWebServicesEditor: constructDataMappingXML");

    int rowCount = tblUdaMapping.getRowCount();

    int columnCount = tblUdaMapping.getColumnCount();

    Object[][] data = new Object[rowCount][columnCount];

    boolean hasOutputMapping = false;

    Document doc = DOMUtils.createDocument();

    // Here we need to create the DataMapping root node
    Element root = doc.createElement("UDANames");

    for (int i = 0; i < rowCount; i++){

      String udaName = null;

      String xPath = null;

      for (int j = 0; j < columnCount; j++){

        if (j == 0){

          udaName = (String)tblUdaMapping.getValueAt(i, j);

        }else if (j == 1){

          xPath = (String)tblUdaMapping.getValueAt(i, j);

        }

      }

      // Rows with a blank UDA name or XPath are skipped. If all rows are skipped the result is "",
      // and populateValues reads "" back as meaning no output mapping.
      if (udaName != null && xPath != null && udaName.trim().length() != 0 && xPath.trim().length() != 0){

        // Get the uda data type using udaName
        DataItemRef dRef = workflowPlan.getDataItemRef(udaName);

        if (dRef == null) continue;

        Element ele = DOMUtils.createChildElement(doc, root, "UDAName");

        ele.setAttribute("name", udaName);

        // Rows naming a UDA that is not in the plan are skipped, because its type is read from
        // the plan's definition.
        ele.setAttribute("type", dRef.getType());

        ele.setAttribute("value", xPath);

        hasOutputMapping = true;

      }

    }

    String outputMap = "";

    if (hasOutputMapping){

      doc.appendChild(root);

      // Now create the DataMapping xml
      outputMap = DOMUtils.convertDomToString(doc);

    }

    Log.println(3, "UDDIWebServicesEditor: constructDataMappingXML Output XPath : " + outputMap);

    return outputMap;

  }

  /**
   * Constructs the parameter name value pairs from the given xml.
   * @param doc, Document, output uda mapping xml presented in DOM Object form.
   * @param xPath, String
   * @return Map
   */
  public static Map constructParams(Document doc, String xPath){

    Log.println(3, "UDDIWebServicesEditor: constructParams");

    Map params = new Hashtable();

    try{

      // Get the nodelist with respect to the given xpath
      NodeIterator nl = XPathAPI.selectNodeIterator(doc, xPath);

      Node curNode;

      while ((curNode = nl.nextNode()) != null){

        // Get the attributes
        NamedNodeMap attributes = curNode.getAttributes();

        String paramName = new String(xPath.substring(2));

        String paramValue = new String();

        int att_length = attributes.getLength();

        Node attributeNode = attributes.item(0);

        paramName = attributeNode.getNodeValue();

        // This relies on attribute index 0 being "name" and index 2 being "value", as written by
        // constructDataMappingXML (name, type, value). A node with fewer than three attributes
        // throws, and the catch then ends the whole scan.
        paramValue = attributes.item(2).getNodeValue();

        // The map is keyed by UDA name, so a repeated name keeps only its last XPath. A Hashtable
        // also gives no fixed row order when the output table is refilled.
        params.put(paramName, paramValue);

      }

    }catch(Exception e){

      Log.println(0, "UDDIWebServicesEditor.constructParams: " + e.getMessage());

      Log.printStack(0, e);

    }

    return params;

  }

  /**
   * Stop cell editing in the specified JTable if any edit is in progress, and
   * keep any partial edits.
   * @param jta, the JTable with the cells to be updated
   */
  public static void saveJTablePartialEdits(JTable jta){
    if (jta != null){
      int col = jta.getEditingColumn();
      int row = jta.getEditingRow();
      if (col >= 0 && row >= 0){
        TableCellEditor tce = jta.getCellEditor(row, col);
        if (tce != null){
          // this method returns success of editing the cell, but for
          // simplicity, it is assumed to have succeeded
          tce.stopCellEditing();
        }
      }
    }
  }

  /**
   * Checks the contents of the input fields and determines if they
   * are valid or not.
   * @return boolean
   */
  private boolean validateEntries() {

    Log.println(3, "UDDIWebServicesEditor.validateEntries");

    ModelException me = null;

    // Here if the action name is empty we can generate in the runtime
    if (txtName.getText().trim().length() == 0){

      // An empty name is replaced with a generated one rather than rejected. For example, it could
      // become "WebServiceCall_" followed by the current time in milliseconds.
      String assignedName = "WebServiceCall_" + System.currentTimeMillis();

      txtName.setText(assignedName);

    }

    // Wsdl Location
    if (txtWsdlLoc.getText().trim().length() == 0){

      me = new ModelException(21101);

      me.setParam(0, "WSDL Location");

      WindowUtil.errDlg("Invalid Data", me);

      tabbedPaneWs.setSelectedIndex(0);

      txtWsdlLoc.requestFocus();

      return false;

    }

    // Service name
    if (cbxService.getSelectedIndex() == -1){

      me = new ModelException(21101);

      me.setParam(0, "Service Name");

      WindowUtil.errDlg("Invalid Data", me);

      tabbedPaneWs.setSelectedIndex(1);

      cbxService.requestFocus();

      return false;

    }

    // Port name
    if (cbxPort.getSelectedIndex() == -1){

      me = new ModelException(21101);

      me.setParam(0, "Port Name");

      WindowUtil.errDlg("Invalid Data", me);

      tabbedPaneWs.setSelectedIndex(1);

      cbxPort.requestFocus();

      return false;

    }

    // Operation Name
    if (cbxOperation.getSelectedIndex() == -1){

      me = new ModelException(21101);

      me.setParam(0, "Operation Name");

      WindowUtil.errDlg("Invalid Data", me);

      tabbedPaneWs.setSelectedIndex(1);

      cbxOperation.requestFocus();

      return false;

    }

    // Input Uda
    if (chkInputUda.isSelected() && cbxInputUda.getSelectedIndex() == -1){

      me = new ModelException(21101);

      me.setParam(0, "Input Uda");

      WindowUtil.errDlg("Invalid Data", me);

      tabbedPaneWs.setSelectedIndex(2);

      cbxInputUda.requestFocus();

      return false;

    }
    // Check for valid Request message if appropriate
    if (!chkInputUda.isSelected() && !isValidateSoapRequestMessage(txtInputSoapMsg.getText())){
      return false;
    }

    // Check for complete rows in output table
    if (! validateTableEntries(tblUdaMapping, 3)) {
       return false;
    }

    // User name - Either it can be entered or not it depends on the underlying application, so don't have to do any thing

    // Password - or can left empty
    if (txtUserName.getText().trim().length() > 0 && txtPwd.getText().trim().length() == 0){

      me = new ModelException(21101);

      me.setParam(0, "Password");

      WindowUtil.errDlg("Invalid Data", me);

      tabbedPaneWs.setSelectedIndex(4);

      txtPwd.requestFocus();

      return false;

    }

    return true;

  }

  /**
   *  Checks the contents of the given JTable and displays the given tab
   * if there are any rows in which the first entry is present and the second
   * is missing.  Returns false if the entries are invalid.
   * @param jta, the JTable
   * @param switchBackTabIndex, the tab for the focus to be set on
   * @return boolean
   */
  private boolean validateTableEntries(JTable jta, int switchBackTabIndex) {

    Log.println(3, "UDDIWebServicesEditor.validateTableEntries :" + switchBackTabIndex);

    int rowCount = jta.getRowCount();

    int columnCount = jta.getColumnCount();

    Object[][] data = new Object[rowCount][columnCount];

    ModelException me = null;

    // Collecting value of xpath table contents from the GUI

    for (int i = 0; i < rowCount; i++){

      String colValue1 = null, colValue2 = null;
      int j;
      for (j = 0; j < columnCount; j++){

        if (j == 0)
          colValue1 = (String)jta.getValueAt(i, j);

        if (j == 1)
          colValue2 = (String)jta.getValueAt(i, j);

      }

      // If the first column has data then the second also
      //    should have data
      if (colValue1 != null && colValue1.length() > 0)  {
        if (colValue2 == null || colValue2.trim().length() == 0) {
          me = new ModelException(21101);
          me.setParam(0, "XPATH Expression or Value");
          WindowUtil.errDlg("Invalid Data", me);
          tabbedPaneWs.setSelectedIndex(switchBackTabIndex);
          jta.requestFocus();
          // j equals columnCount after the loop, so the editor is opened past the last column.
          jta.editCellAt(i,j);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Checks to see if the text in the request message area is valid XML or not.
   * @return boolean, true if the text is valid xml otherwise return false
   */
  final boolean isValidateSoapRequestMessage(String xmlString){

    Log.println(3, "UDDIWebServicesEditor.isValidateSoapRequestMessage");

    try{

      DOMUtils.convertStringToDocument(txtInputSoapMsg.getText());

      return true;

    }catch(Exception e){

      Log.println(0, "UDDIWebServicesEditor.validateEntries : Invalid SOAP Message : " + e.getMessage());

    }

    ModelException me = new ModelException(21101);

    me.setParam(0, "Input SOAP Message");

    WindowUtil.errDlg("Invalid Data", me);

    tabbedPaneWs.setSelectedIndex(2);

    txtInputSoapMsg.requestFocus();

    return false;

  }

  /**
   * Checks whether the given xpath is part of the mandatory tags or not.
   * @param xPath, String, xpath might have any namespace
   * @return boolean, true if it is a mandatory path otherwise false
   */
  private boolean ignoreXPath(String xPath){

    if (xPath.equals("/soapenv:Envelope") ||
        xPath.equals("/soapenv:Envelope/soapenv:Header") ||
        xPath.equals("/soapenv:Envelope/soapenv:Header/node()") ||
        xPath.equals("/soapenv:Envelope/soapenv:Body") ||
        xPath.equals("/soapenv:Envelope/soapenv:Body/node()") ||

        xPath.equals("/SOAP-ENV:Envelope") ||
        xPath.equals("/SOAP-ENV:Envelope/SOAP-ENV:Header") ||
        xPath.equals("/SOAP-ENV:Envelope/SOAP-ENV:Header/node()") ||
        xPath.equals("/SOAP-ENV:Envelope/SOAP-ENV:Body") ||
        xPath.equals("/SOAP-ENV:Envelope/SOAP-ENV:Body/node()") ||

        xPath.equals("/Envelope") ||
        xPath.equals("/Envelope/Header") ||
        xPath.equals("/Envelope/Header/node()") ||
        xPath.equals("/Envelope/Body") ||
        xPath.equals("/Envelope/Body/node()")){

      return true;

    }else{

      return false;

    }

  }

  /**
   * Removes all the empty field tags existing in the SOAP Request Message
   */
  private void removeAllEmptyFieldTags(){

    try{

      String txt = txtInputSoapMsg.getText();

      // "{{Field  }}" with two spaces is the form a Field menu item takes for an empty UDA name,
      // since the items are built as "{{Field " + name + " }}". Each such tag becomes a single
      // space.
      txtInputSoapMsg.setText(replace(txt, "{{Field  }}", " "));


    }catch(Exception e){

      Log.println(0, "UDDIWebServicesEditor:removeAllEmptyFieldTags() : " + e.getMessage());

    }

  }

  /**
   * The replace method processes the source string and replaces all the occurrences of the pattern with the supplied replacement.
   * @param str
   * @param pattern
   * @param replace
   * @return String
   */
   private String replace(String str, String pattern, String replace) {
     int s = 0;
     int e = 0;
     StringBuffer result = new StringBuffer();

     // The pattern must be non-empty. An empty pattern matches at s every time, and s never
     // advances. For example, replace("a{{Field  }}b", "{{Field  }}", " ") gives "a b".
     while ((e = str.indexOf(pattern, s)) >= 0) {
        result.append(str.substring(s, e));
        result.append(replace);
        s = e+pattern.length();
     }
      result.append(str.substring(s));
      return result.toString();
  }

  /**
   * Creates and returns blank table data with the given no of rows and columns.
   * @param rowCount
   * @param colCount
   * @return Object
   */
  private Object[][] getBlankTableData(int rowCount, int colCount){

    Log.println(3, "UDDIWebServicesEditor.getBlankTableData");

     // Cells start as "" rather than null, because the table code calls trim on their values.
     Object[][] rows = new Object[rowCount][colCount];

     for (int i = 0; i < rowCount; i++){

       for (int j =0; j < colCount; j++){

         rows[i][j] = "";

       }

     }

     return rows;

  }

  /**
   * Remove listener for service,port and operation so that to avoid them in initializing the drop down lists while
   * manpulating Service List values
   */
  private void removeListener(){

    cbxService.removeItemListener(this);

    cbxPort.removeItemListener(this);

    cbxOperation.removeItemListener(this);


  }

  /**
   * Add listener  for service,port and operation.
   */
  private void addListener(){

    cbxService.addItemListener(this);

    cbxPort.addItemListener(this);

    cbxOperation.addItemListener(this);

  }

  /**
   * Highlights all the {{...}} expressions in the input message area.
   */
  private void setToHiglight(){

    Log.println(3, "UDDIWebServicesEditor.setToHiglight");

    removeHighlights(txtInputSoapMsg);

    String msg = txtInputSoapMsg.getText();

    if (msg == null || msg.trim().length() == 0){

      return;
    }

    int searchPos = 0;

    while(true){

      // Tags are found in order from left to right. Searching resumes after each "}}", so
      // "{{a}}{{b}}" yields two highlights. A "{{" without a closing "}}" stops the scan.
      int sIdx = msg.indexOf("{{", searchPos);

      if (sIdx == -1){

        break;

      }

      int eIdx = msg.indexOf("}}", sIdx + 2);

      if (eIdx == -1){

        break;

      }

      searchPos = eIdx + 2;

      String strToHightLt = msg.substring(sIdx, eIdx + 2);

      highlight(txtInputSoapMsg, strToHightLt);


    }

    txtInputSoapMsg.setSelectedTextColor(Color.BLUE);

  }

  // Special class for highlighting the fields or Xml udas in the text component
  static class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

    public MyHighlightPainter(Color color) {

      super(color);

    }

  }

  /**
   * Search for the pattern in the text component and highlights it with light gray color.
   * @param textComp
   * @param pattern
   */
  private void highlight(JTextComponent textComp, String pattern) {

    Log.println(3, "UDDIWebServicesEditor.highlight");

    try {

      Highlighter.HighlightPainter myHighlightPainter = new MyHighlightPainter(Color.LIGHT_GRAY);

      Highlighter hilite = textComp.getHighlighter();

      javax.swing.text.Document doc = textComp.getDocument();

      String text = doc.getText(0, doc.getLength());

      int pos = 0;

      // Every occurrence of the tag text is highlighted, so a tag that appears more than once is
      // highlighted again on each pass through the loop.
      while ((pos = text.indexOf(pattern, pos)) >= 0) {

        hilite.addHighlight(pos, pos + pattern.length(), myHighlightPainter);

        pos += pattern.length();

      }

    } catch (BadLocationException e) {

    }

  }

  private void removeHighlights(JTextComponent textComp) {

    Log.println(3, "UDDIWebServicesEditor.removeHighlights");

    Highlighter hilite = textComp.getHighlighter();

    Highlighter.Highlight[] hilites = hilite.getHighlights();

    for (int i = 0; i < hilites.length; i++) {

      // Only highlights painted by MyHighlightPainter are removed, which leaves the selection
      // highlight and any other highlights in place.
      if (hilites[i].getPainter() instanceof MyHighlightPainter) {

        hilite.removeHighlight(hilites[i]);

      }

    }

  }

  /**
   * Create the popup menu for the SOAP request message text area.
   */
  private void createPopupMenu() {

    Log.println(3, "UDDIWebServicesEditor.createPopupMenu");

    popup = new JPopupMenu();

    menuField = new JMenu("{{Field udaName}}");

    menuField.addActionListener(this);

    createUDAMenuItems(menuField, "Field");

    popup.add(menuField);

    menuJs = new JMenuItem("{{Js expression}}");

    menuJs.setName("{{Js expression}}");

    menuJs.addActionListener(this);

    popup.add(menuJs);

    menuXml = new JMenu("{{Xml udaName}}");

    menuXml.addActionListener(this);

    createUDAMenuItems(menuXml, "Xml");

    popup.add(menuXml);

    menuJsXml = new JMenuItem("{{JsXml expression}}");

    menuJsXml.setName("{{JsXml expression}}");

    menuJsXml.addActionListener(this);

    popup.add(menuJsXml);

    txtInputSoapMsg.addMouseListener(new PopupListener(this, inEditMode));

  }

  /**
   * Add the uda menu items under the given root menu.
   * @param root
   * @param type
   */
  private void createUDAMenuItems(JMenu root, String type){

    Log.println(3, "UDDIWebServicesEditor.createUDAMenuItems");

    // Sorted list of all UDA names
    String[] udaNames = getUDAList("*");

    // The names are sorted so the menus list UDAs alphabetically.
    Arrays.sort(udaNames);

    if (root == null || udaNames == null || udaNames.length == 0){

        return;

    }

    for (int i = 0; i < udaNames.length; i++){

       // Items end in " }}" with a space, so the inserted text differs from what
       // isCaretBetweenFlowerBrkts and the "{{Field" parser expect only by whitespace that trim
       // removes.
       JMenuItem menuItem = new JMenuItem("{{" + type + " " + udaNames[i] + " }}");

       menuItem.setName("{{" + type + " " + udaNames [i] + " }}");

       menuItem.addActionListener(this);

       root.add(menuItem);

     }

  }

  /**
   * Shows the popup menu on the SOAP request message text area in edit mode.
   */
  static class PopupListener extends MouseAdapter {

    boolean inEditMode;

    private final UDDIWebServicesEditor editor;

    public PopupListener(UDDIWebServicesEditor editor, boolean inEditMode) {

      this.editor = editor;

      // The value given by the caller replaces this default, so the popup follows the editor mode
      // that was in force when the menu was built.
      this.inEditMode = false;

      this.inEditMode = inEditMode;

    }

    public void mousePressed(MouseEvent e) {

      maybeShowPopup(e);

    }

    public void mouseReleased(MouseEvent e) {

      maybeShowPopup(e);

    }

    private void maybeShowPopup(MouseEvent e) {

      if (!inEditMode){

        return;

      }

      // The Field, Js and JsXml items are always enabled before the menu is shown. The Xml menu is
      // left as it is.
      boolean flag = true;

      if (e.isPopupTrigger()) {

        editor.menuJsXml.setEnabled(flag);

        editor.menuField.setEnabled(flag);

        editor.menuJs.setEnabled(flag);

        editor.popup.show(e.getComponent(), e.getX(), e.getY());

      }

    }

  }

  private void enableUndoInTextArea(JTextArea ta){

    // Undo Manager
    final UndoManager undo = new UndoManager();

    javax.swing.text.Document doc = ta.getDocument();

    //Listen for undo and redo events
    doc.addUndoableEditListener(
    new UndoableEditListener() {

      public void undoableEditHappened(UndoableEditEvent evt){

        undo.addEdit(evt.getEdit());

      }

    });

    //Create an undo action and add it to the text component
    ta.getActionMap().put("Undo",

    new AbstractAction("Undo") {

    public void actionPerformed(ActionEvent evt) {

      try {

        if (undo.canUndo()) {

          undo.undo();

        }

      } catch (CannotUndoException e) {}

    }

    });

    //Bind the undo action to ctl-Z
    ta.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");

    //Create a redo action and add it to the text component
    ta.getActionMap().put("Redo", new AbstractAction("Redo") {

      public void actionPerformed(ActionEvent evt) {

        try {

          if (undo.canRedo()) {undo.redo();}

        } catch (CannotRedoException e) {}

      }

    });

    //Bind the redo action to ctl-Y
    ta.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");

  }

  /*
   * Opens the UDDI browser dialog
   */
  private void invokeUDDIBrowser(){

    Log.println(3, "UDDIWebServicesEditor.invokeUDDIBrowser");

    try{

      Lm.verifyLicense("Example Vendor", "Example Product", "YOUR_LICENSE_KEY");

      // The look and feel is changed for the whole application, not only for the browser dialog.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      LookAndFeelFactory.installJideExtension();

      // The browser dialog is modal and owned by the editor dialog, so show blocks until OK,
      // Cancel or Help disposes it.
      brwDlg = new JDialog(dlg, true);

      brwDlg.setTitle(msgCat.getMsg("UDDI Browser"));

      // Instantiate the UDDIBrowser Panel and add it to the content pane (Center)
      browsePanel = new EXUDDIBrowserPanel(brwDlg);

      brwDlg.getContentPane().add(browsePanel, BorderLayout.CENTER);

      // Set the size of the dialog
      brwDlg.setSize(900, 600);

      brwDlg.setResizable(false);

      // Get the Inquiry URLs from the server options and pass it to the UDDI Browser Panel
      String uddiQueryServerList = wfs.getServerOption("UDDIInquiryURL");

      // The inquiry URLs are one comma-separated server option, and each one is trimmed. For
      // example, "a, b" gives ["a", "b"].
      if (uddiQueryServerList != null && uddiQueryServerList.length() > 0){

        ArrayList queryServerList = new ArrayList();

        StringTokenizer st = new StringTokenizer(uddiQueryServerList, ",");

        while(st.hasMoreTokens()){

          String url = st.nextToken();

          queryServerList.add(url.trim());

        }

        browsePanel.setUDDIQueryServerList(queryServerList);

      }

      // OK & Cancel Panel
      // showing OK, Cancel and Help
      createOKCancelApplyHelpPanel(new String("Browse"), true, false);

      // adding the panel to the content pane at the bottom part
      brwDlg.getContentPane ().add(ochPanel, BorderLayout.SOUTH);

      WindowUtil.center(brwDlg);

      brwDlg.show();

    }catch(Exception e){

      Log.println(0, "Unable to invoke the UDDI Browser Dialog " + e.getMessage());

      Log.printStack(0, e);

    }

  }

  /**
   * This method formats the additional parameters, it is mainly used to store the fetched parameters while testing the wsdl.
   * This parameters are WebService answer node, inputmessagetype,outputmessagetype etc.
   * Out of these parameters some values will be displayed along with that input values.
   * But note here we are storing all the parameters
   * @param Properties props
   * @return String
   */
  private String getAdditionalParams(Properties props){

    StringBuffer xmlStr = new StringBuffer();

    // The output looks like this:
    // <WebSerice><Parameters><SoapAction>x</SoapAction><ServiceEndPointURL>y</ServiceEndPointURL></Parameters></WebSerice>.
    // Values are escaped but tag names are not, and setAdditionalParams reads it back.
    xmlStr.append("<WebSerice>");

    xmlStr.append("<Parameters>");

    Enumeration en = props.keys();

    while(en.hasMoreElements()){

      String param = (String)en.nextElement();

      String paramValue = props.getProperty(param, "");

      xmlStr.append("<" + param + ">");

      xmlStr.append(DOMUtils.xmlEscape(paramValue));

      xmlStr.append("</" + param + ">");

    }

    xmlStr.append("</Parameters>");

    xmlStr.append("</WebSerice>");

    Log.println(0, "Webservice Action : " + xmlStr);

    return xmlStr.toString();

  }

  /**
   * This method retrieves the previous stored additional parameter and stores it into a place where it is required on the fly.
   * For example SoapAction and serviceEndPointURL is required when testing the new wsdl.
   * @param xmlStr
   */
  private void setAdditionalParams(String xmlStr){

    // Only the grandchildren of the root are read, and only SoapAction and ServiceEndPointURL are
    // kept. Other tags are ignored.
    if (xmlStr == null || xmlStr.trim().length() == 0){

      return;

    }

    try{

      Element root = DOMUtils.convertStringToDom(xmlStr);

      Enumeration en1 = DOMUtils.getChildElements(root);

      while(en1.hasMoreElements()){

        Element ele1 = (Element)en1.nextElement();

        if (ele1.getTagName() == null){

          continue;

        }

        Enumeration en2 = DOMUtils.getChildElements(ele1);

        while(en2.hasMoreElements()){

          Element ele2 = (Element)en2.nextElement();

          if (ele2.getTagName() == null){

            continue;

          }

          String tagName = ele2.getTagName();

          String tagValue = DOMUtils.textValueOf(ele2, true);

          if (tagName.equals("SoapAction")){

            soapAction = tagValue;

          }else if (tagName.equals("ServiceEndPointURL")){

            serviceEndPointUrl = tagValue;

          }

        }

      }

    }catch(Exception e){

       WindowUtil.errDlg("Error occured while setting the service parameters", e);

       return;

    }

  }

  /**
   * This method creates a panel with OK, Cancel, Apply and Help buttons,
   * Cancel and Apply depending on the given flags
   * @param buttonLabel
   * @param showCancel
   * @param showApply
   */
  public void createOKCancelApplyHelpPanel(String buttonLabel, boolean showCancel, boolean showApply)
  {

    // This editor becomes the panel's listener, so its buttons call actionOnOk, actionOnCancel and
    // the other action methods on this editor. The panel takes hideCancel, the opposite of showCancel.
    ochPanel  = new TCOkCancelHelpPanel(this, (TCOkCancelHelpListener)this, !showCancel, showApply);

    if (showApply)
      ochPanel.setApplyLabel(buttonLabel); // no button label setting for Cancel and Help so enough to change apply button label.

    ochPanel.setMaximumSize(new Dimension(2000,40));

    ochPanel.setSize(new Dimension(100,40));

    ochPanel.setPreferredSize(new Dimension(100,40));

    ochPanel.setApplyEnabled(showApply);

  }

  /**
   * This method returns the OK, CANCEL, APPLY panel
   * @return TCOkCancelHelpPanel
   */
  public TCOkCancelHelpPanel getOKCancelApplyHelpPanel() {

    return ochPanel;

  }

  /**
   * This method enables or disables the Apply button
   * @param isModified
   */
  public void setModified (boolean isModified){

    // ochPanel exists only after createOKCancelApplyHelpPanel has run.
    ochPanel.setApplyEnabled(isModified);

  }

  /**
   * This method listens on the OK button of the dialog containing the browser panel
   * @param e
   */
  public void actionOnOk(AWTEvent e)
  {

    Log.println(3, "TCOkCancelHelpPanel : actionOnOk " + browsePanel.getWSDLURL());

    // Setting a new URL does not parse it now. The next visit to the Operations tab parses it,
    // because the URL then differs from the previous one.
    txtWsdlLoc.setText(browsePanel.getWSDLURL());

    // Dispose the browser dialog
    brwDlg.dispose();

  }

  /**
   * This method listens on the APPLY button of the dialog containing the browser panel
   * @param e
   */
  public void actionOnApply(AWTEvent e)
  {

    Log.println(3, "TCOkCancelHelpPanel : actionOnApply " );

  }

  /**
   * This method listens on the HELP button of the dialog containing the browser panel
   * @param e
   */
  public void actionOnHelp(AWTEvent e)
  {

    Log.println(3, "TCOkCancelHelpPanel : actionOnHelp ");

    // Dispose the browser dialog
    brwDlg.dispose();

  }

  /**
   * This method listens on the CANCEL button of the dialog containing the browser panel
   * @param e
   */
  public void actionOnCancel(AWTEvent e)
  {

    Log.println(3, "TCOkCancelHelpPanel : actionOnCancel ");

    // Dispose the browser dialog
    brwDlg.dispose();

  }

 static class SAXHandler extends DefaultHandler {

    private String tagValue;

    private String charEntity;

    private Stack tagStack;

    private String currentPath;

    private Vector vect;

    private String[] row;

    public SAXHandler(Vector v){

      tagValue = "";

      charEntity = "";

      tagStack = new Stack();

      vect = v;

    }

    public void startElement(String namespaceURI, String localName,
              String qName, Attributes attr) throws SAXException {

         tagValue = "";

         // Push the tag into the stack
         tagStack.push(qName);

         charEntity = "";

    }

    public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException {

      // pop up the value
      currentPath = getTagPath();

      tagStack.pop();

      // A blank or whitespace-only element is shown as " ". This matches the single space that
      // updateInputMsgUsingXpath writes for empty values.
      if (tagValue == null || tagValue.trim().length() == 0){

        tagValue = " ";

      }

      row = new String[2];

      row[0] = currentPath;

      row[1] = tagValue;

      charEntity = "";

      tagValue = "";

      vect.add(row);

    }

    /**
     * The parser may deliver one text run in several calls, so the pieces are joined. charEntity
     * is reset at every start and end tag, so text that follows a child's end tag starts a fresh
     * value.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {

      charEntity = charEntity + new String(ch, start, length);

      tagValue = charEntity;

    }

    private String getTagPath(){

      String buffer = "";

      int size = tagStack.size();

      for (int i = 0; i < size; i++){

        String stackEleValue = (String)tagStack.elementAt(i);

         // < 1 > Envelope , < 2 > Header or body , < 3 > Remaining
        if (i == 2){

          buffer = buffer + "/" + "node()";

        }else{

          buffer = buffer + "/" + stackEleValue;

        }

      }

      return buffer;

    }

  }

  static class TCOkCancelHelpPanel extends JPanel{
    private JButton _btHelp, _btOk, _btCancel, _btApply;
    private JPanel _plButtons = new JPanel();
    private final UDDIWebServicesEditor editor;

    private TCOkCancelHelpPanel(UDDIWebServicesEditor editor, int layoutPosition) {
      super();
      this.editor = editor;
      createButtons ();

      setLayout(new BorderLayout());

      add(new JSeparator(), BorderLayout.NORTH);

      JPanel pl = new JPanel(new FlowLayout(layoutPosition));

      GridLayout gridLayout = new GridLayout();
      gridLayout.setHgap(10);

      _plButtons.setLayout(gridLayout);
      _plButtons.add(_btOk);
      _plButtons.add(_btCancel);
      _plButtons.add(_btApply);
      _plButtons.add(_btHelp);

      pl.add(_plButtons);
      add(pl);
    }
    public TCOkCancelHelpPanel(UDDIWebServicesEditor editor, TCOkCancelHelpListener okCancelHelpListener) {
      this(editor, okCancelHelpListener, false);
    }
    public TCOkCancelHelpPanel(UDDIWebServicesEditor editor, TCOkCancelHelpListener okCancelHelpListener, boolean hideCancel) {
      this(editor, okCancelHelpListener, hideCancel, false, FlowLayout.RIGHT);
    }
    public TCOkCancelHelpPanel(UDDIWebServicesEditor editor, TCOkCancelHelpListener okCancelHelpListener, boolean hideCancel, boolean showApply) {
      this(editor, okCancelHelpListener, hideCancel, showApply, FlowLayout.RIGHT);
    }
    public TCOkCancelHelpPanel(UDDIWebServicesEditor editor, TCOkCancelHelpListener okCancelHelpListener, int layoutPosition) {
      this(editor, okCancelHelpListener, false, layoutPosition);
    }

    public TCOkCancelHelpPanel(UDDIWebServicesEditor editor, TCOkCancelHelpListener okCancelHelpListener, boolean hideCancel, int layoutPosition) {
      this(editor, okCancelHelpListener, hideCancel, false, layoutPosition);
    }

    public TCOkCancelHelpPanel(UDDIWebServicesEditor editor, TCOkCancelHelpListener okCancelHelpListener, boolean hideCancel, boolean showApply, int layoutPosition) {
      this(editor, layoutPosition);

      // With a null listener the panel is built with all four buttons but none of them act.
      if (okCancelHelpListener == null) return;

      try
      {
        _btHelp.addActionListener(new TCActionEventDispatcher(okCancelHelpListener, "actionOnHelp", true));
        _btOk.addActionListener(new TCActionEventDispatcher(okCancelHelpListener, "actionOnOk", true));

        // Buttons that are hidden are removed from the grid rather than made invisible, so the
        // remaining buttons take up the space.
        if (hideCancel)
          _plButtons.remove(_btCancel);
        else
          _btCancel.addActionListener(new TCActionEventDispatcher(okCancelHelpListener, "actionOnCancel", true));

        if (showApply)
          _btApply.addActionListener(new TCActionEventDispatcher(okCancelHelpListener, "actionOnApply", true));
        else
          _plButtons.remove(_btApply);
      }
      catch (NoSuchMethodException nsme)
      {
      }
    }
    public void setOkDefaultButton(JRootPane rootPane) {
      if (rootPane != null)
        rootPane.setDefaultButton(_btOk);
    }
    public void setOkEnabled(boolean isEnabled) {
      _btOk.setEnabled(isEnabled);
    }
    public void setOkVisible(boolean isVisible) {
      _btOk.setVisible(isVisible);
    }
    public void doOkClick() {
      _btOk.doClick();
    }
    public void setOkLabel(String label){
       _btOk.setText(label);
    }
    public void setApplyLabel(String label){
       _btApply.setText(label);
    }
    public boolean isApplyEnabled() {
      return _btApply.isEnabled();
    }
    public void setApplyEnabled(boolean enabled) {
      _btApply.setEnabled(enabled);
    }
    public void setApplyMnemonic(char applyMnemonic) {
      _btApply.setMnemonic (applyMnemonic);
    }
    public void getOkButtonFocus() {
      _btOk.requestFocus();
    }
    public JButton getOkButton(){
      return this._btOk;
    }
    public JButton getCancelButton(){
      return this._btCancel;
    }
    public JButton getApplyButton(){
      return this._btApply;
    }
    private void createButtons() {
      _btHelp = new JButton("Help");
      _btOk = new JButton("OK");
      _btCancel = new JButton("Cancel");
      _btApply = new JButton("Apply");
      // Apply starts disabled until setModified or setApplyEnabled turns it on.
      _btApply.setEnabled(false);
    }
  }

}
