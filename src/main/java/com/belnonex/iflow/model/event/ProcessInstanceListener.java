package com.belnonex.iflow.model.event;

import java.util.EventListener;

/**
 * Told of the changes of a process instance and of its nodes.
 */
public interface ProcessInstanceListener extends EventListener {

  /**
   * Receives instance, arrow and node changes alike; check the event's level.
   */
  void processInstanceChanged(ProcessInstanceEvent event);
}
