package com.belnonex.iflow.gui.trigger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The event type of the trigger shown: the name of the root element of the event documents the
 * trigger takes. It is typed, or picked with "..." from the types the plan's triggers take. Its
 * listeners hear of each change the user makes.
 */
public class EventTypePanel extends JPanel implements ActionListener, DocumentListener {

  private final EventBrowser browser;
  private JTextField typeField = new JTextField();
  private JButton browseButton = new JButton("...");
  private List listeners = new ArrayList();
  private String lastType = "";
  private boolean loading;

  EventTypePanel(EventBrowser browser, String label) {
    super(new BorderLayout(5, 0));
    this.browser = browser;
    add(new JLabel(label), BorderLayout.WEST);
    add(typeField, BorderLayout.CENTER);
    add(browseButton, BorderLayout.EAST);
    browseButton.addActionListener(this);
    // Typing, and text set by the browse button, reach the listeners through the document's
    // events.
    typeField.getDocument().addDocumentListener(this);
  }

  public String getEventType() {
    return typeField.getText().trim();
  }

  /** Shows the type; this is no change of the user's. */
  void showEventType(String type) {
    // setText fires document events; the flag keeps them from reaching the listeners.
    loading = true;
    typeField.setText(type);
    // The next change of the user's is reported as coming from this type.
    lastType = type;
    loading = false;
  }

  public void setEnabled(boolean enabled) {
    // A panel's enabled state does not reach its children, so the field and button are set as
    // well.
    super.setEnabled(enabled);
    typeField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
  }

  void addEventTypeChangeListener(EventTypeChangeListener listener) {
    listeners.add(listener);
  }

  public void actionPerformed(ActionEvent e) {
    String type = browser.chooseEventType(this, getEventType());
    // On cancel the text is left as it is.
    if (type != null) typeField.setText(type);
  }

  private void typeChanged() {
    if (loading) return;
    String type = getEventType();
    for (int i = 0; i < listeners.size(); i++) {
      ((EventTypeChangeListener) listeners.get(i)).eventTypeChanged(lastType, type);
    }
    // Updated only after every listener has been told, so each one gets the previous type.
    lastType = type;
  }

  public void insertUpdate(DocumentEvent e) {
    typeChanged();
  }

  public void removeUpdate(DocumentEvent e) {
    typeChanged();
  }

  /**
   * Attribute changes leave the text, and so the type, unchanged.
   */
  public void changedUpdate(DocumentEvent e) {
  }
}
