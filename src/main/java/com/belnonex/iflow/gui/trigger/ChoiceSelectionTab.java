package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Node;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The choice of an activity trigger: the outgoing arrow of the activity the waiting process
 * takes when the event comes, or none (the event only sets data).
 */
public class ChoiceSelectionTab extends BaseTriggerPropTab {

  private JComboBox arrows = new JComboBox();

  public ChoiceSelectionTab(TriggerTabPanel panel, Node activity) {
    super(panel);
    setToolTipText(msgCat.getMsg("The arrow the process takes when the event comes"));
    // The empty first item stands for no choice; clear selects it and writeTrigger stores it as
    // "".
    arrows.addItem("");
    try {
      // Without a WFApp, only the empty item is offered.
      ArrowDefinitionStruct[] all = (panel.getWFApp() == null) ? null : panel.getWFApp().getPlanDetails().arrowDefinitions;
      for (int i = 0; all != null && i < all.length; i++) {
        // Only arrows leaving this activity and carrying a label are listed, since the choice
        // names an arrow by its label.
        if (all[i].srcActivityDefinitionId == activity.getNodeId() && all[i].label != null && all[i].label.length() > 0) {
          arrows.addItem(all[i].label);
        }
      }
    }
    catch (ModelException me) {
      // The list keeps the arrows added before the failure, and the tab is still built.
      Log.println(0, "ChoiceSelectionTab: " + me);
      WindowUtil.errDlg(me.getErrorCode(), me);
    }
    JPanel row = new JPanel(new BorderLayout(5, 0));
    row.add(new JLabel(msgCat.getMsg("Arrow")), BorderLayout.WEST);
    row.add(arrows, BorderLayout.CENTER);
    setLayout(new BorderLayout());
    add(row, BorderLayout.NORTH);
  }

  public String getTabTitle() {
    return msgCat.getMsg("Choice");
  }

  /** A choice naming an arrow the activity no longer has is shown as none. */
  protected void showTrigger() {
    // This relies on clear having selected the empty item: a non-editable combo box keeps its
    // selection when given an item it does not hold.
    arrows.setSelectedItem(trigger.getChoice());
  }

  public void clear() {
    arrows.setSelectedIndex(0);
  }

  protected void enableControls(boolean enabled) {
    arrows.setEnabled(enabled);
  }

  protected void writeTrigger() {
    trigger.setChoice((String) arrows.getSelectedItem());
  }
}
