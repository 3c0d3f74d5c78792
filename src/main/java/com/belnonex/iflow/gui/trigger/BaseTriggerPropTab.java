package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.TriggerDef;

import javax.swing.JPanel;

/**
 * A sub-tab of the triggers tab, editing one side of the trigger the tab shows. It shows the
 * trigger given to setTrigger, and writes the user's values into it with applyChanges. A trigger
 * of a plan that is not edited (not a CacheTriggerDefImpl) is shown through a copy and never
 * changed.
 */
public abstract class BaseTriggerPropTab extends JPanel {

  /**
   * The panel that owns this tab; the message catalog is taken from it once, on construction.
   */
  protected final TriggerTabPanel panel;
  protected final MessageCatalog msgCat;
  /** The trigger shown, or null. */
  protected CacheTriggerDefImpl trigger;
  /** The trigger shown may be changed. */
  protected boolean editable;

  protected BaseTriggerPropTab(TriggerTabPanel panel) {
    this.panel = panel;
    this.msgCat = panel.getMsgCat();
  }

  public abstract String getTabTitle();

  /** Shows the trigger's values in the controls. */
  protected abstract void showTrigger();

  /** Writes the controls' values into the trigger. */
  protected abstract void writeTrigger();

  /** Empties the controls. */
  public abstract void clear();

  /** Enables or disables the controls. */
  protected abstract void enableControls(boolean enabled);

  /** Checks the controls' values, reporting what is wrong; true when they can be written. */
  public boolean validateChanges() {
    // Tabs without rules accept any values.
    return true;
  }

  /** Shows the trigger, or nothing for null. */
  public void setTrigger(TriggerDef t) {
    // A trigger that is not already a copy is wrapped in one, so edits never reach the plan's
    // trigger until it is populated.
    try {
      if (t == null || t instanceof CacheTriggerDefImpl) {
        trigger = (CacheTriggerDefImpl) t;
      } else {
        trigger = new CacheTriggerDefImpl(t, panel.getPlan().getState());
      }
    }
    catch (ModelException me) {
      // When the copy cannot be read, the tab shows nothing and stays disabled, as for a null
      // trigger.
      Log.println(0, "BaseTriggerPropTab.setTrigger: " + me);
      WindowUtil.errDlg(me.getErrorCode(), me);
      trigger = null;
    }
    // Emptied first so that nothing of the previous trigger, such as table rows, is left when the
    // new one is shown.
    clear();
    if (trigger != null) showTrigger();
    // Controls are enabled only when there is a trigger and it may be changed.
    enableControls(editable && trigger != null);
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
    enableControls(editable && trigger != null);
  }

  /** Writes the user's values into the trigger shown, when it can be changed. */
  public void applyChanges() {
    if (trigger != null && editable) writeTrigger();
  }

  public void close() {
    // Later applyChanges calls then do nothing.
    trigger = null;
  }
}
