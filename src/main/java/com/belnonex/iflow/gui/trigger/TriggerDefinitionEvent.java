package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.model.workflow.TriggerDef;

import java.util.EventObject;

/**
 * A trigger written into the plan, from the event type panel that set its event.
 */
public class TriggerDefinitionEvent extends EventObject {

  private TriggerDef trigger;

  /**
   * The panel becomes the event's source, as returned by getSource.
   */
  public TriggerDefinitionEvent(EventTypePanel source, TriggerDef trigger) {
    super(source);
    this.trigger = trigger;
  }

  /** The plan's trigger, as it now is. */
  public TriggerDef getTrigger() {
    return trigger;
  }
}
