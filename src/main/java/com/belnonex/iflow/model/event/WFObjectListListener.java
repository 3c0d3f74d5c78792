package com.belnonex.iflow.model.event;

import java.util.EventListener;

/**
 * Told of the objects (plans, process instances or work items) that a notification adds to,
 * removes from or changes in an object list.
 */
public interface WFObjectListListener extends EventListener {

  /**
   * Each method gets the plan, process instance or work item concerned.
   */
  void objectAdded(Object obj);

  void objectRemoved(Object obj);

  void objectModified(Object obj);
}
