package com.belnonex.iflow.model.event;

import java.util.EventObject;

/**
 * A change of a process instance. The id tells what happened (2017 the instance was refreshed,
 * 2019 its state changed, 2009 a node's state changed, ...); the source is the object that
 * changed (the process instance, or a node or arrow instance); the level tells which of these it
 * is (2 process, 1 arrow, 0 node).
 */
public class ProcessInstanceEvent extends EventObject {

  private final int id;
  private final int level;

  /**
   * Use the level to tell what the source is, e.g. level 0 means a node instance. EventObject
   * rejects a null source.
   */
  public ProcessInstanceEvent(int id, Object source, int level) {
    super(source);
    this.id = id;
    this.level = level;
  }

  public int getId() {
    return id;
  }

  public int getLevel() {
    return level;
  }
}
