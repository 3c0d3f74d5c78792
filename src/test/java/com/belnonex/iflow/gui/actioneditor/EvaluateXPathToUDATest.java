package com.belnonex.iflow.gui.actioneditor;

import static com.belnonex.iflow.gui.GuiDriver.click;
import static com.belnonex.iflow.gui.GuiDriver.dialog;
import static com.belnonex.iflow.gui.GuiDriver.find;
import static com.belnonex.iflow.gui.GuiDriver.later;
import static com.belnonex.iflow.gui.GuiDriver.onEdt;
import static com.belnonex.iflow.gui.GuiDriver.waitClosed;
import static org.junit.Assert.assertEquals;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.gui.GuiDriver;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.Plan;

import java.awt.Dialog;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The "evaluate XPath into UDA" editor, chosen by its action type, driven through its dialog
 * (needs a display: Xvfb).
 */
public class EvaluateXPathToUDATest {

  private static final String TITLE = "Assign UDA from Xpath expression";

  @After
  public void closeWindows() throws Exception {
    GuiDriver.closeWindows();
  }

  private static Plan plan() throws Exception {
    // A new plan without a session on every call, with the UDAs order, amount and total.
    return new PlanImpl(GuiDriver.newPlan(null, "XPathPlan", "order", "amount", "total"), null);
  }

  private static Dialog open(JavaAction action, boolean brandNew) throws Exception {
    final ActionEditorImpl editor = ActionEditorImpl.forAction(action, plan(), null, brandNew, true);
    // The factory chooses the editor class from the action's type; this checks it chose this one.
    assertEquals(EvaluateXPathToUDA.class, editor.getClass());
    // show blocks while the modal dialog is open, so it is started later.
    later(() -> editor.show());
    return dialog(TITLE);
  }

  @Test
  public void newActionIsSavedWithItsSourceAndMappingAndARowWithoutXPathIsLeftOut() throws Exception {
    JavaAction action = ActionEditorImpl.newAction(ActionEditorImpl.XPATH_TO_UDA);
    Dialog d = open(action, true);
    final JTable table = find(d, JTable.class);
    onEdt(() -> {
      find(d, JTextField.class).setText("pickAmount");
      find(d, JComboBox.class).setSelectedItem("order");
      table.setValueAt("amount", 0, 0);
      table.setValueAt("/order/amount", 0, 1);
      return null;
    });
    click(d, "Add");
    onEdt(() -> {
      // The table is looked up again after Add. The new row 1 gets a UDA but no XPath; the mapping
      // checked below must hold only row 0.
      find(d, JTable.class).setValueAt("total", 1, 0);
      return null;
    });
    click(d, "OK");
    waitClosed(d);

    assertEquals("pickAmount", action.getActionName());
    String[] args = Utils.getParametersList(action.getArgumentsUDANames());
    // Three arguments: the source UDA and the mapping XML, both quoted, then "sec" unquoted.
    assertEquals(3, args.length);
    assertEquals("order", JSConversions.unquote4JS(args[0]));
    assertEquals("sec", args[2]);
    NodeList maps = DOMUtils.convertStringToDocument(JSConversions.unquote4JS(args[1])).getElementsByTagName("UDAName");
    assertEquals(1, maps.getLength());
    assertEquals("amount", ((Element) maps.item(0)).getAttribute("name"));
    assertEquals("/order/amount", ((Element) maps.item(0)).getAttribute("value"));
  }

  @Test
  public void removeWithNoRowSelectedKeepsTheRows() throws Exception {
    JavaAction action = ActionEditorImpl.newAction(ActionEditorImpl.XPATH_TO_UDA);
    action.setActionName("two");
    // Arguments in the form the editor saves them, so it opens with one mapping row.
    action.setArgumentsUDANames(Utils.makeETags("order", true) + Utils.makeETags("<UDANames>"
        + "<UDAName name=\"amount\" type=\"STRING\" value=\"/order/amount\"/></UDANames>", true) + Utils.makeETags("sec", false));
    Dialog d = open(action, false);
    assertEquals("amount", find(d, JTable.class).getValueAt(0, 0));
    // No row is selected, so Remove must leave the one row as it was.
    click(d, "Remove");
    JTable table = find(d, JTable.class);
    assertEquals(1, table.getRowCount());
    assertEquals("/order/amount", table.getValueAt(0, 1));
  }
}
