package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.TriggerDef;

import java.awt.Component;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Offers the event types the triggers of the plan (of the plan itself and of its activities)
 * take, as the plan holds them, to pick one for the trigger shown.
 */
public class EventBrowser {

  private final TriggerTabPanel panel;

  EventBrowser(TriggerTabPanel panel) {
    this.panel = panel;
  }

  /** The event types of the plan's triggers, sorted. */
  public String[] getEventTypes() {
    // A TreeSet sorts the types and drops duplicates.
    TreeSet types = new TreeSet();
    // Reads the plan's triggers as they are, not the unapplied edits in this dialog.
    Plan plan = panel.getPlan();
    try {
      addTypes(types, plan.getTriggers());
      Node[] nodes = plan.getNodes();
      for (int i = 0; i < nodes.length; i++) {
        addTypes(types, nodes[i].getTriggers());
      }
    }
    catch (ModelException me) {
      // On failure, the types gathered so far are still returned.
      Log.println(0, "EventBrowser.getEventTypes: " + me);
      WindowUtil.errDlg(me.getErrorCode(), me);
    }
    return (String[]) types.toArray(new String[0]);
  }

  private void addTypes(TreeSet types, TriggerDef[] triggers) throws ModelException {
    for (int i = 0; triggers != null && i < triggers.length; i++) {
      // Each trigger is read through a copy to parse its definition; a definition that cannot be
      // read ends the gathering.
      String type = new CacheTriggerDefImpl(triggers[i], panel.getPlan().getState()).getEventType();
      // Triggers without an event type add nothing.
      if (type.length() > 0) types.add(type);
    }
  }

  /** Lets the user pick one of the event types; null when there is none or the user cancels. */
  public String chooseEventType(Component parent, String current) {
    String[] types = getEventTypes();
    // With no types, a message is shown instead of an empty list to pick from.
    if (types.length == 0) {
      JOptionPane.showMessageDialog(parent, panel.getMsgCat().getMsg("No trigger of the plan takes an event yet"),
          panel.getMsgCat().getMsg("Event Type"), JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    // Returns null on cancel; the current type is preselected when it is in the list.
    return (String) JOptionPane.showInputDialog(parent, panel.getMsgCat().getMsg("Event Type"),
        panel.getMsgCat().getMsg("Event Type"), JOptionPane.QUESTION_MESSAGE, null, types, current);
  }
}
