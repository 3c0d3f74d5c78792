package com.belnonex.iflow.model.event;

import java.util.EventObject;

/**
 * A change of a plan; the source is the plan.
 */
public class PlanEvent extends EventObject {

  /**
   * EventObject throws IllegalArgumentException for a null source, so a plan must be given.
   */
  public PlanEvent(Object source) {
    super(source);
  }
}
