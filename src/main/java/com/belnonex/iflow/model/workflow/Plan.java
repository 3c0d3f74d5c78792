package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A process definition (plan): its properties, nodes, data item definitions and triggers.
 * States: 0 draft, 1 published, 2 private, 3 retired.
 */
public interface Plan {

  long getId();

  String getName();

  String getTitle();

  String getDesc();

  int getState();

  /**
   * TriggerDef.setName and setDefinition fail with 20016 unless this is true.
   */
  boolean isInEditMode();

  Node[] getNodes() throws ModelException;

  DataItemRef getDataItemRef(String name) throws ModelException;

  DataItemRef[] getDataItemRefs();

  TriggerDef addTrigger(String name, int type) throws ModelException;

  TriggerDef[] getTriggers() throws ModelException;

  /**
   * triggerId as TriggerDef.getId returns it.
   */
  void removeTrigger(long triggerId) throws ModelException;
}
