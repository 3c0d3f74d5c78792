package com.belnonex.iflow.gui.actioneditor;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.model.util.Log;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Brings the web service editor's request table up to date with the request message typed in
 * its text area, when the user leaves the area with a well-formed message: OK and leaving the
 * Input tab write the table's values into the message, so a stale table would undo what was
 * typed. The text area stays in view. A message that does not parse leaves the table as it is
 * (OK and the Table button report it).
 */
public class InputSoapMsgFocusListener extends FocusAdapter {

  private final UDDIWebServicesEditor editor;

  public InputSoapMsgFocusListener(UDDIWebServicesEditor editor) {
    this.editor = editor;
  }

  public void focusLost(FocusEvent e) {
    String msg = editor.txtInputSoapMsg.getText();
    // A read-only or blank area is not parsed, and the table keeps its rows.
    if (!editor.txtInputSoapMsg.isEditable() || msg.trim().length() == 0) {
      return;
    }
    try {
      // Parsed only to test that the message is well-formed; the document is discarded.
      DOMUtils.convertStringToDocument(msg);
    }
    catch (Exception notXml) {
      Log.println(2, "InputSoapMsgFocusListener: request not well-formed: " + notXml.getMessage());
      return;
    }
    // After the table is rebuilt, the text area is set as the view again so it stays in view.
    editor.populateInputMappingTable(editor.txtInputSoapMsg);
    editor.inputSpane.getViewport().setView(editor.txtInputSoapMsg);
  }
}
