package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.ModelException;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The general side of a trigger: its name, which must be given, at most 64 characters long and
 * not another trigger's.
 */
public class GeneralTrigTab extends BaseTriggerPropTab {

  private static final int MAX_NAME = 64;

  private JTextField nameField = new JTextField();

  public GeneralTrigTab(TriggerTabPanel panel) {
    super(panel);
    setToolTipText(msgCat.getMsg("Name of the trigger"));
    setLayout(new BorderLayout());
    JPanel fields = new JPanel(new GridLayout(1, 2, 5, 5));
    fields.add(new JLabel(msgCat.getMsg("Name")));
    fields.add(nameField);
    add(fields, BorderLayout.NORTH);
  }

  public String getTabTitle() {
    return msgCat.getMsg("General");
  }

  protected void showTrigger() {
    nameField.setText(trigger.getName());
  }

  public void clear() {
    nameField.setText("");
  }

  protected void enableControls(boolean enabled) {
    nameField.setEnabled(enabled);
  }

  public boolean validateChanges() {
    if (trigger == null || !editable) return true;
    String name = nameField.getText().trim();
    if (name.length() == 0) {
      ModelException me = new ModelException(21101L, msgCat.getMsg("Name"));
      WindowUtil.errDlg(me.getErrorCode(), me);
      return false;
    }
    if (name.length() > MAX_NAME) {
      ModelException me = new ModelException(18043L, msgCat.getMsg("Name"));
      me.setParam(1, name);
      me.setParam(2, MAX_NAME);
      WindowUtil.errDlg(me.getErrorCode(), me);
      return false;
    }
    if (panel.isOtherTriggerName(name)) {
      ModelException me = new ModelException(21039L, msgCat.getMsg("Name"));
      me.setParam(1, name);
      WindowUtil.errDlg(me.getErrorCode(), me);
      return false;
    }
    return true;
  }

  /** The list of the triggers tab takes the new name before the trigger does. */
  protected void writeTrigger() {
    String name = nameField.getText().trim();
    if (!name.equals(trigger.getName())) {
      panel.triggerNameChanged(name);
      trigger.setName(name);
    }
  }
}
