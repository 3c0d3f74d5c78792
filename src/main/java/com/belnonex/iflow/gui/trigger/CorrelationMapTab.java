package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.model.workflow.Node;

import java.util.List;

/**
 * The correlation of an activity trigger: rows of an event field and a UDA; the event goes to the
 * process waiting at the activity whose UDAs equal the event's fields.
 */
public class CorrelationMapTab extends DataMappingTrigTab {

  public CorrelationMapTab(TriggerTabPanel panel, Node activity) {
    // Correlation UDAs are checked against the plan's, since the event is matched against the
    // process's UDAs.
    super(panel, true);
    setToolTipText(msgCat.getMsg("Event fields that find the process waiting at") + " " + activity.getName());
  }

  public String getTabTitle() {
    return msgCat.getMsg("Correlation");
  }

  /**
   * Points the shared table at the correlation rows instead of the data mapping.
   */
  protected List rowsOf(CacheTriggerDefImpl t) {
    return t.getCorrelation();
  }
}
