package com.belnonex.iflow.gui.actioneditor;

import javax.swing.JTable;

/**
 * The table view of the web service editor's request message: each row is the XPath of an
 * element of the message (column 0, as the message gives it) and its value (column 1: text, or
 * a UDA name that becomes a field expression). Only values can be edited, and only while the
 * editor edits.
 */
public class InputMappingTable extends JTable {

  private final UDDIWebServicesEditor editor;

  public InputMappingTable(UDDIWebServicesEditor editor, Object[][] rows, String[] colNames) {
    super(rows, colNames);
    this.editor = editor;
  }

  public boolean isCellEditable(int row, int column) {
    // Column 0 is the XPath from the message and stays fixed; inEditMode is read on each call, so
    // a mode change needs no new table.
    return column == 1 && editor.inEditMode;
  }
}
