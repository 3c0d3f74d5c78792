package com.belnonex.iflow.gui.trigger;

import java.util.EventListener;

/**
 * Told by a TriggerTabPanel of each trigger whose event was set in it, when the trigger is
 * written into the plan (added or updated).
 */
public interface TriggerDefinitionListener extends EventListener {

  /**
   * Called for updated triggers as well as added ones.
   */
  void triggerAdded(TriggerDefinitionEvent e);
}
