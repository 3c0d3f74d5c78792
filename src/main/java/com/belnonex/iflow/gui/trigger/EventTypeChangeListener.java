package com.belnonex.iflow.gui.trigger;

import java.util.EventListener;

/**
 * Told by the event tab when the user gives the trigger shown another event type.
 */
public interface EventTypeChangeListener extends EventListener {

  /**
   * Neither type is null; either may be "", for example while the field is being cleared.
   */
  void eventTypeChanged(String oldType, String newType);
}
