package com.belnonex.iflow.gui.actioneditor;

import javax.swing.JTable;

/**
 * The output table of the web service editor: each row maps a UDA (column 0) to the XPath of the
 * response value it takes (column 1). Its cells can be edited only while the editor edits.
 */
public class UdaMappingTable extends JTable {

  private final UDDIWebServicesEditor editor;

  public UdaMappingTable(UDDIWebServicesEditor editor, Object[][] rows, String[] colNames) {
    super(rows, colNames);
    this.editor = editor;
  }

  public boolean isCellEditable(int row, int column) {
    // Both columns can be edited, unlike the request table; edit mode is read on each call.
    return editor.inEditMode;
  }
}
