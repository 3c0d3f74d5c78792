package com.belnonex.iflow.model.event;

import java.util.EventListener;

/**
 * Told of the changes of a plan.
 */
public interface PlanListener extends EventListener {

  /**
   * Called with an event whose source is the changed plan.
   */
  void planChanged(PlanEvent event);
}
