package com.belnonex.iflow.gui.actioneditor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;

/**
 * Keeps a value being typed into the web service editor's output table when the user goes to
 * another control: the cell's edit is stopped and its value stored. Focus moving into the table's
 * own cell editor is no leaving.
 */
public class UdaMappingFocusListener extends FocusAdapter {

  private final UDDIWebServicesEditor editor;

  public UdaMappingFocusListener(UDDIWebServicesEditor editor) {
    this.editor = editor;
  }

  public void focusLost(FocusEvent e) {
    // Focus moving into the table's own cell editor is no leaving; a null opposite counts as
    // leaving.
    if (e.getOppositeComponent() != null && SwingUtilities.isDescendingFrom(e.getOppositeComponent(), editor.tblUdaMapping)) {
      return;
    }
    // Stores the value being typed before focus goes elsewhere.
    UDDIWebServicesEditor.saveJTablePartialEdits(editor.tblUdaMapping);
  }
}
