package com.belnonex.iflow.gui.actioneditor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;

/**
 * Keeps a value being typed into the web service editor's request table when the user goes to
 * another control: the cell's edit is stopped and its value stored, so that it goes into the
 * message when the table is written back. Focus moving into the table's own cell editor is no
 * leaving.
 */
public class InputMappingFocusListener extends FocusAdapter {

  private final UDDIWebServicesEditor editor;

  public InputMappingFocusListener(UDDIWebServicesEditor editor) {
    this.editor = editor;
  }

  public void focusLost(FocusEvent e) {
    // Focus moving into the table (its cell editor) is no leaving; a null opposite, such as
    // another window, counts as leaving.
    if (e.getOppositeComponent() != null && SwingUtilities.isDescendingFrom(e.getOppositeComponent(), editor.tblInputMapping)) {
      return;
    }
    // Stores the value being typed so the message written back contains it.
    UDDIWebServicesEditor.saveJTablePartialEdits(editor.tblInputMapping);
  }
}
