package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.gui.util.WindowUtil;

import java.awt.BorderLayout;

/**
 * The event side of a trigger: the type of the event documents it takes. A type must be an XML
 * name, or left empty.
 */
public class EventTrigTab extends BaseTriggerPropTab {

  private EventBrowser browser;
  private EventTypePanel typePanel;

  public EventTrigTab(TriggerTabPanel panel) {
    super(panel);
    browser = new EventBrowser(panel);
    typePanel = new EventTypePanel(browser, msgCat.getMsg("Event Type"));
    setToolTipText(msgCat.getMsg("The event the trigger takes"));
    setLayout(new BorderLayout());
    add(typePanel, BorderLayout.NORTH);
  }

  public String getTabTitle() {
    return msgCat.getMsg("Event");
  }

  /** The number of event types the plan's triggers take. */
  public int getEventTypeCount() {
    // The plan is read again on each call.
    return browser.getEventTypes().length;
  }

  public EventBrowser getEventBrowser() {
    return browser;
  }

  public void addEventTypeChangeListener(EventTypeChangeListener listener) {
    // Listeners are registered on the type panel, which reports each change the user makes.
    typePanel.addEventTypeChangeListener(listener);
  }

  protected void showTrigger() {
    typePanel.showEventType(trigger.getEventType());
  }

  public void clear() {
    typePanel.showEventType("");
  }

  protected void enableControls(boolean enabled) {
    typePanel.setEnabled(enabled);
  }

  public boolean validateChanges() {
    if (trigger == null || !editable) return true;
    String type = typePanel.getEventType();
    // An XML name with at most one prefix: "Order" and "ns:Order" pass, while "1Order" and "a:b:c"
    // are refused. Only ASCII letters are accepted.
    if (type.length() > 0 && !type.matches("[A-Za-z_][A-Za-z0-9_.-]*(:[A-Za-z_][A-Za-z0-9_.-]*)?")) {
      WindowUtil.errDlg(19508, msgCat.getMsg("Event Type") + " " + type);
      return false;
    }
    return true;
  }

  /** A changed type is remembered as set by this tab's panel. */
  protected void writeTrigger() {
    String type = typePanel.getEventType();
    // An unchanged type keeps whatever related panel the trigger already has.
    if (!type.equals(trigger.getEventType())) {
      trigger.setEventType(type);
      trigger.setRelatedEventTypePnl(typePanel);
    }
  }
}
