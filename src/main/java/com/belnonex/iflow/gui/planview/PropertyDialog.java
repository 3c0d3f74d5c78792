/*
 * Builds a fixed-size modal dialog around a property table and six buttons, all created by the
 * caller and passed in. The constructor stores them, lays them out on a grid, sets their localized
 * texts and then shows the dialog. No listeners or data model are attached here, so what each
 * button does and what the table holds stay with the caller.
 */
package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.model.util.Log;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PropertyDialog extends JDialog {

  private JButton okButton;
  private JButton cancelButton;
  private JButton addButton;
  private JButton deleteButton;
  private JButton moveUPButton;
  private JButton moveDownButton;
  private JTable propertyTable;
  private JScrollPane propertyScrollPane;

  /**
   * Button captions come from the same string bundle that PropertyDataModel uses.
   */
  private MessageCatalog msgCat =
    new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

  public PropertyDataModel model;

  public PropertyDialog(JFrame frame, String title,
                        JTable propFields,
                        JButton addPropBtn, JButton deletePropBtn, JButton upPropBtn, JButton downPropBtn,
                        JButton okBtn, JButton cancelBtn) {
    // The true flag makes the dialog modal, which blocks input to the owner frame while it is
    // shown.
    super(frame, title, true);
    try {
      propertyTable = propFields;
      addButton = addPropBtn;
      deleteButton = deletePropBtn;
      moveUPButton = upPropBtn;
      moveDownButton = downPropBtn;
      okButton = okBtn;
      cancelButton = cancelBtn;

      // Layout must run before setSize and setVisible because it needs the stored components; a
      // null component makes it throw, and the catch logs this at level 2 before the constructor
      // returns.
      initGUI();
      setSize(502, 192);
      this.setLocationRelativeTo(frame);
      // Because the dialog is modal, setVisible(true) blocks until the dialog is hidden, so the
      // next line runs only after that.
      this.setVisible(true);
      this.setResizable(false);
    }
    catch (Exception ex) {
      Log.println(2, "Error in PropertyDialog");
    }
  }

  private void initGUI() {
    // The grid has 7 rows and 13 columns; rows 0 and 4-6 and columns 2 and 12 carry the weights
    // that take any extra space.
    GridBagLayout thisLayout = new GridBagLayout();
    thisLayout.rowWeights = new double[] {0.1, 0.0, 0.0, 0.0, 0.1, 0.1, 0.1};
    thisLayout.rowHeights = new int[] {7, 26, 28, 26, 7, 7, 7};
    thisLayout.columnWeights = new double[] {0.0, 0.0, 0.1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
    thisLayout.columnWidths = new int[] {27, 40, 20, 40, 38, 41, 40, 40, 40, 40, 40, 41, 7};
    getContentPane().setLayout(thisLayout);

    // OK
    getContentPane().add(okButton, new GridBagConstraints(8, 2, 2, 1, 0.0, 0.0,
                                                          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                          new Insets(5, 41, 5, 22), 0, 0));
    // OK and Cancel stack in rows 2 and 3 across columns 8-9, to the right of the table.
    okButton.setText(msgCat.getMsg("OK"));

    // CANCEL
    getContentPane().add(cancelButton, new GridBagConstraints(8, 3, 2, 1, 0.0, 0.0,
                                                              GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                              new Insets(5, 40, 5, 22), 0, 0));
    cancelButton.setText(msgCat.getMsg("Cancel"));

    // Captions are set from the catalog at layout time, so any text the caller gave these buttons
    // is replaced.
    addButton.setText(msgCat.getMsg("Add"));
    deleteButton.setText(msgCat.getMsg("Delete"));
    moveDownButton.setText(msgCat.getMsg("Down"));

    // ADD
    getContentPane().add(addButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                           new Insets(10, 10, 10, 10), 0, 0) );

    // DELETE
    getContentPane().add(deleteButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                                              GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                              new Insets(10, 10, 10, 10), 0, 0) );

    // UP
    getContentPane().add(moveUPButton, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                                            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                                            new Insets(10, 10, 10, 10), 0, 0));
    moveUPButton.setText(msgCat.getMsg("Up"));

    // DOWN
    getContentPane().add(moveDownButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                new Insets(10, 10, 10, 10), 0, 0));

    // Scrollpane for the Propertytable
    propertyScrollPane = new JScrollPane(propertyTable);
    // The scroll pane around the table spans columns 3-7 and rows 2-5, under the Add, Delete, Up
    // and Down buttons, which sit one per column in columns 4-7 of row 1.
    getContentPane().add(propertyScrollPane, new GridBagConstraints(3, 2, 5, 4, 0.0, 0.0,
                                                                    GridBagConstraints.EAST, GridBagConstraints.BOTH,
                                                                    new Insets(0, 30, 0, 0), 0, 0));
  }

}
