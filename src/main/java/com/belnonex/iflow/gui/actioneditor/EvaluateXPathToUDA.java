/*
 * Provides a modal Swing dialog that edits an action mapping plan UDAs to XPath expressions
 * evaluated against a chosen source UDA. show fills the UDA combo boxes from the plan's data item
 * refs, reloads any saved mapping into the table, then lays out and opens the dialog.
 * populateValues must run before buildUI because it sets EDIT_MODE, which decides whether buildUI
 * creates a blank table. Add and Remove rebuild the table from a copied array through
 * reconstructJTable and buildJTable, which replaces the mapUDATable field. OK writes the table
 * back into the action's arguments through updateAction and closes the dialog.
 */
package com.belnonex.iflow.gui.actioneditor;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.gui.planview.GVApplet;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemRef;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.traversal.NodeIterator;

public class EvaluateXPathToUDA  extends ActionEditorImpl implements ActionListener {
  /**
   * Replaced by a new JTable on every buildJTable call, so editors and the focus listener exist
   * only on the current instance; code must read the table through this field rather than keep an
   * older reference.
   */
  JTable mapUDATable =  new JTable();
  private JLabel actionNameLabel = new JLabel();
  private JTextField actionTextField = new JTextField();
  private JLabel sourceUDAjLabel = new JLabel();
  private JComboBox udaSourceComboBox = new JComboBox();
  private JComboBox udaComboBox = new JComboBox();
  private JLabel xpathLabel = new JLabel();
  private JButton addRowButton = new JButton();
  private JButton removeButton = new JButton();
  private JButton cancelButton = new JButton();
  private JButton okButton = new JButton();
  private JButton helpButton = new JButton();
  private JScrollPane jScrollPane1ForJTable = new JScrollPane();
  private JComboBox tempCombo = new JComboBox();
  /**
   * The modal dialog holding every control; its content pane has no layout manager, so each
   * control is placed only by its own bounds.
   */
  JDialog extu = new JDialog();
  /**
   * Flags for reconstructJTable choosing whether a row is appended or the selected row removed.
   */
  private static int REMOVE_ROW = 1;
  private static int ADD_ROW = 0;

  public EvaluateXPathToUDA() {
  }

  public EvaluateXPathToUDA(String title) {
    this();
  }

  /**
   * Places every control at fixed pixel bounds and registers this editor as the listener on all
   * five buttons.
   */
  private void buildUI() {
    extu.setSize(new Dimension(547, 340));
    extu.setModal(true);
    extu.getContentPane().setLayout(null);
    extu.setTitle(msgCat.getMsg("Assign UDA from Xpath expression"));
    jScrollPane1ForJTable.setBounds(new Rectangle(25, 140, 425, 130));
    actionNameLabel.setText(msgCat.getMsg("Action Name:"));
    actionNameLabel.setBounds(new Rectangle(35, 20, 100, 20));
    actionTextField.setBounds(new Rectangle(110, 20, 200, 25));
    sourceUDAjLabel.setText(msgCat.getMsg("Source UDA:"));
    sourceUDAjLabel.setBounds(new Rectangle(35, 60, 75, 20));
    udaSourceComboBox.setBounds(new Rectangle(110, 60, 200, 25));
    xpathLabel.setText(msgCat.getMsg("Map UDA to XPath Expression:"));
    xpathLabel.setBounds(new Rectangle(30, 105, 160, 20));
    addRowButton.setText(msgCat.getMsg("Add"));
    addRowButton.setBounds(new Rectangle(455, 140, 75, 25));
    removeButton.setText(msgCat.getMsg("Remove"));
    removeButton.setBounds(new Rectangle(455, 175, 75, 30));
    cancelButton.setText(msgCat.getMsg("Cancel"));
    cancelButton.setBounds(new Rectangle(200, 280, 73, 27));
    okButton.setText(msgCat.getMsg("OK"));
    okButton.setBounds(new Rectangle(110, 280, 73, 27));
    helpButton.setText(msgCat.getMsg("Help"));
    helpButton.setBounds(new Rectangle(290, 280, 73, 27));
    extu.getContentPane().add(helpButton, null);
    extu.getContentPane().add(okButton, null);
    extu.getContentPane().add(cancelButton, null);
    extu.getContentPane().add(removeButton, null);
    extu.getContentPane().add(addRowButton, null);
    extu.getContentPane().add(xpathLabel, null);
    extu.getContentPane().add(udaSourceComboBox, null);
    extu.getContentPane().add(sourceUDAjLabel, null);
    extu.getContentPane().add(actionTextField, null);
    extu.getContentPane().add(actionNameLabel, null);
    extu.getContentPane().add(jScrollPane1ForJTable, null);
    okButton.addActionListener(this);
    helpButton.addActionListener(this);
    cancelButton.addActionListener(this);
    addRowButton.addActionListener(this);
    removeButton.addActionListener(this);
    // In edit mode the table filled by populateValues is kept; otherwise a single empty row is
    // created so the user has a row to fill.
    if (!EDIT_MODE) {
      Object[][] currentRow = new Object[1][2];
      buildJTable(currentRow,udaComboBox);
    }
    WindowUtil.center(extu);
    extu.setResizable(false);
  }

  /**
   * One listener serves all five buttons, telling them apart by comparing the event source.
   */
  public void actionPerformed(ActionEvent ae) {
    // Runs before any button is handled, so whatever it does to a cell still being edited happens
    // before the table is read or rebuilt.
    UDDIWebServicesEditor.saveJTablePartialEdits(mapUDATable);
    Object source = ae.getSource();
    if (source == okButton) {
      ModelException me = null;
      // An empty name is replaced with one built from the current time, xpath_to_uda_ followed by
      // the millisecond count, before the action is updated.
      if (actionTextField.getText().equals(null)
          || actionTextField.getText().equals("")) {
        String assignedName = "xpath_to_uda_" + System.currentTimeMillis();
        actionTextField.setText(assignedName);
      }
      updateAction();
      // The dialog closes even when updateAction has reported an error.
      extu.dispose();
    }
    if (source == cancelButton) {
      extu.dispose();
    }
    if (source == helpButton) {
      // Help is shown only when an applet registered as GPUI exists; otherwise the button does
      // nothing.
      GVApplet ag = (GVApplet) AppletList.getApplet("GPUI");
      if (ag != null)
        ag.showHelpSection("EvaluateXPathToUDA.html");
    }
    if (source == addRowButton) {
      System.out.println("Add Button");
      reconstructJTable(ADD_ROW);
    }
    if (source == removeButton) {
      reconstructJTable(REMOVE_ROW);
    }
  }

  /**
   * Order matters: setEnables and populateValues work on controls and the table before buildUI
   * adds them to the dialog, and populateValues sets EDIT_MODE for buildUI. Any exception in these
   * steps is shown as an error dialog with code 18119, and the dialog is then not opened.
   */
  public void show() {
    try {
      setEnables();
      populateValues();
      buildUI();
      extu.show();
    }
    catch (Exception e) {
      ModelException me = null;
      me = new ModelException(18119);
      WindowUtil.errDlg(me.getErrorCode(), e.getMessage());
    }
  }

  /**
   * Adds each plan data item ref name, in plan order, to the target, source and temporary combo
   * boxes; with no plan or no refs the boxes are left unchanged.
   */
  public void populateUDA() {
    //Populating UDAlistBox
    String[] udalist = new String[0];
    if (plan != null) {
      DataItemRef[] drefs = plan.getDataItemRefs();
      if (drefs != null) {
        udalist = new String[drefs.length];
        for (int i = 0; i < drefs.length; i++) {
          udalist[i] = drefs[i].getName();
          Log.println(1,
                      "Populating UDANames:" + udalist[i]);
          udaComboBox.addItem(udalist[i]);
          udaSourceComboBox.addItem(udalist[i]);
          tempCombo.addItem(udalist[i]);
        }
      }
    }
  }

  /**
   * Linear search over the plan's refs that returns the type of the first ref whose name equals
   * udaName, or null when there is no plan, no refs or no match.
   */
  public String getUDAType(String udaName) {
    String[] udalist = new String[0];
    if (plan != null) {
      DataItemRef[] drefs = plan.getDataItemRefs();
      if (drefs != null) {
        udalist = new String[drefs.length];
        for (int i = 0; i < drefs.length; i++) {
          udalist[i] = drefs[i].getName();
          if (udalist[i].equals(udaName)) {
            Log.println(1,
                        "Populating UDANames:" + udalist[i]);
            return drefs[i].getType();
          }
        }
      }
    }
    return null;

  }

  /**
   * Appends the ref names to udaComboBox and returns that same shared box; setSelectedItem runs
   * after each append, so data becomes selected once its name has been added.
   */
  public JComboBox populateUDA(Object data) {
    String[] udalist = new String[0];
    if (plan != null) {
      DataItemRef[] drefs = plan.getDataItemRefs();
      if (drefs != null) {
        udalist = new String[drefs.length];
        for (int i = 0; i < drefs.length; i++) {
          udalist[i] = drefs[i].getName();
          Log.println(1,
                      "Populating UDANames:" + udalist[i]);
          udaComboBox.addItem(udalist[i]);
          udaComboBox.setSelectedItem(data);
        }
      }
    }
    return udaComboBox;
  }

  /**
   * Creates a new table over rows, each holding a UDA name and an XPath, and puts it in the scroll
   * pane in place of the one shown. The UDA column edits through the given combo box, so all rows
   * share its item list.
   */
  private void buildJTable(Object[][] rows, JComboBox udaList) {
    //Title
    String[] columnNames = {msgCat.getMsg("UDAName"), msgCat.getMsg("XPath Expression")};
    //Construct JTable
   mapUDATable = new JTable(rows, columnNames);
    //setup UDAName to be a drop down
    TableColumn udaColumn = mapUDATable.getColumnModel().getColumn(0);
    udaColumn.setCellEditor(new DefaultCellEditor(udaList));
    udaColumn.setPreferredWidth(125);

    //setup Xpath Expression to be a text field
    JTextField xpTxt = new JTextField();
    TableColumn xpathColumn = mapUDATable.getColumnModel().getColumn(1);
    xpathColumn.setCellEditor(new DefaultCellEditor(xpTxt));
    xpathColumn.setPreferredWidth(300);

    // marks the XPath cell when an XML typed UDA is chosen as the target
    mapUDATable.addFocusListener(new FocusListener() {
      // Both handlers act only while a cell is being edited: an XML-typed UDA in column 0 of the
      // selected row replaces that row's XPath with the localized invalid message. A name with no
      // matching ref makes getUDAType return null, and the resulting exception, like one from
      // having no selected row, is caught and logged.
      public void focusGained(FocusEvent e) {
        if (mapUDATable.isEditing()) {
          try {
            String udaName = (String)mapUDATable.getValueAt(mapUDATable.
                getSelectedRow(), 0);
            if (getUDAType(udaName).equals(DataItem.TYPE_XML)) {
              mapUDATable.setValueAt(msgCat.getMsg("Invalid UDA selected"), mapUDATable.getSelectedRow(), 1);
            }
          }
          catch (Exception ex) {
            ex.printStackTrace();
            Log.println(Log.VERBOSE, "Exception "+ex.getStackTrace());
          }
        }
      }

      // Same check as focusGained, applied when the table loses focus during an edit.
      public void focusLost(FocusEvent e) {
        System.out.println("Focus Lost");
        if (mapUDATable.isEditing()) {
          try {
            String udaName = (String)mapUDATable.getValueAt(mapUDATable.
                getSelectedRow(), 0);
            if (getUDAType(udaName).equals(DataItem.TYPE_XML)) {
              System.out.println(mapUDATable.getValueAt(mapUDATable.
                  getSelectedRow(), 0));
              udaName = "";
              udaName =msgCat.getMsg("Invalid UDA selected");

              mapUDATable.setValueAt(udaName, mapUDATable.getSelectedRow(), 1);
            }
          }
          catch (Exception ex) {
            Log.println(Log.VERBOSE, "Exception "+ex.getStackTrace());
          }

        }
      }
    });

    jScrollPane1ForJTable.getViewport().add(mapUDATable, null);
  }

  /**
   * Rebuilds the table with one more or one fewer row, since a JTable built over an array has a
   * fixed row count. For ADD_ROW every value is copied and the new last row has null in both
   * cells.
   */
  private void reconstructJTable(int flag) {
    // Remove needs a selected row
    if (flag == REMOVE_ROW && mapUDATable.getSelectedRow() == -1)
      return;
    // Read before the rebuild; the selected row is also read from the current table on each pass,
    // before buildJTable swaps it.
    int rowCount = mapUDATable.getRowCount();
    Object[][] updatedRow = (Object[][]) null;
    Object[][] currentRow = new Object[rowCount][2];

    if (flag == ADD_ROW)
      updatedRow = new Object[rowCount + 1][2];
    if (flag == REMOVE_ROW)
      updatedRow = new Object[rowCount - 1][2];
    for (int i = 0; i < rowCount; i++) {
      if ( (flag != REMOVE_ROW) || (i != mapUDATable.getSelectedRow())) {
        for (int j = 0; j < 2; j++) {
          Object obj = mapUDATable.getValueAt(i, j);
          if (flag == ADD_ROW)
            updatedRow[i][j] = obj;
          // The selected row is skipped and later rows shift up by one: with three rows and row 1
          // selected, row 0 stays at 0 and row 2 moves to 1.
          if (flag == REMOVE_ROW) {
            System.out.println("Curr Value of i" + i);
            // rows before the removed one keep their index, rows after it move up
            if (i < mapUDATable.getSelectedRow())
              updatedRow[i][j] = obj;
            else
              updatedRow[i - 1][j] = obj;
          }
        }
      }
    }
    buildJTable(updatedRow,udaComboBox);
  }

  /**
   * Set only by populateValues when the action already has arguments; stays false for a new
   * action.
   */
  private boolean EDIT_MODE = false;
  /**
   * Reloads a saved action whose arguments hold the source UDA name followed by the mapping XML,
   * both JS-unquoted. The XML is parsed and passed to constructParams with //UDAName to give a map
   * from UDA name to XPath. That map fills a table sized to it, one row per entry, in key-set
   * iteration order.
   */
  private void populateValues() throws Exception {
    Log.println(2, "AssignXMLToUDA: populateValues()");
    populateUDA();
    String inputValues = action.getArgumentsUDANames();
    Log.println(2, "InputValues:" + inputValues);
    if ( (inputValues != null) && (inputValues.length() > 0)) {
      EDIT_MODE = true;
      String[] list = Utils.getParametersList(action.getArgumentsUDANames());
      String udaValue = JSConversions.unquote4JS(list[0]);
      String xmlText = JSConversions.unquote4JS(list[1]);
      udaSourceComboBox.setSelectedItem(udaValue);
      Log.println(2, "XMLText:" + xmlText);

      Document doc = null;
      Map params = null;
      try {
        doc = DOMUtils.convertStringToDocument(xmlText);
        Log.println(2, "Created Do Instance");
        params = UDDIWebServicesEditor.constructParams(doc, "//UDAName");
        Log.println(2, "created Params");
      }
      catch (Exception e) {
        Log.println(0,
                    "Error during Populate Values: " + e.getMessage());
      }
      Set keys = params.keySet();
      Iterator iter = keys.iterator();
      Object[][] data = new Object[params.size()][2];
      buildJTable(data,udaComboBox);
      int row = 0;

      while (iter.hasNext()) {
        String udaName = (String) iter.next();
        String xPath = (String) params.get(udaName);

        Log.println(2,
                    "populateValues:" + udaName + "  " + xPath);
        Log.println(2, "populateValues:2");
        mapUDATable.setValueAt(udaName, row, 0);
        mapUDATable.setValueAt(xPath, row, 1);
        row++;
      }
    }
    // The action name is copied into the field for new and saved actions alike.
    actionTextField.setText(action.getActionName());
  }

  /**
   * Enables the table, its scroll pane, the name field and the source box; no control is disabled
   * here.
   */
  public void setEnables() {
    jScrollPane1ForJTable.setEnabled(true);
    mapUDATable.setEnabled(true);
    actionTextField.setEnabled(true);
    udaSourceComboBox.setEnabled(true);
  }

  /**
   * Writes the dialog back into the action: the source UDA and the mapping XML built from the
   * table are stored, followed by a sec entry made with makeETags' flag false. This is the order
   * populateValues reads back as list[0] and list[1]. The description is always
   * EvaluateXPathToUDA.
   */
  private void updateAction() {
    try {
      String actionName = actionTextField.getText();
      String actionDesc = "EvaluateXPathToUDA";
      String udaName = (String)udaSourceComboBox.getSelectedItem();
      String xmlText = UDDIWebServicesEditor.constructDataMappingXML(plan,mapUDATable);

      Log.println(0,
                        "In UpdateAction: EvaluateXPathToUDA is"+udaName);
      action.setActionName(actionName);
      action.setActionDescription(actionDesc);

      StringBuffer inputList = new StringBuffer();
      inputList.append(Utils.makeETags(udaName, true));
      inputList.append(Utils.makeETags(xmlText, true));
      inputList.append(Utils.makeETags("sec", false));
      action.setArgumentsUDANames(inputList.toString());

    }
    catch (Exception e) {
      // Any failure is logged and shown as error 19703 naming the action; fields already set on
      // the action before the failure stay set.
      Log.printStack(0, e);
      ModelException me = new ModelException(19703,
                                             e);
      me.setParam(0, action.getActionName());
      WindowUtil.errDlg("Invalid Data", me);
    }
  }

  /**
   * Selects the nodes matching xpath in doc through Xalan's XPathAPI; on an invalid expression or
   * any other exception the message is logged and null is returned, so callers must check for
   * null.
   */
  public static NodeIterator getNodes(Document doc, String xpath) {
    NodeIterator nl = null;
    try {
      nl = XPathAPI.selectNodeIterator(doc,xpath);
    } catch (Exception e) {
      Log.println(0,
                  "XMLAction.NodeIterator: " + e.getMessage());
    }
    return nl;
  }

}
