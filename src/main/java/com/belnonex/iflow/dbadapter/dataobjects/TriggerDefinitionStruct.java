package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A trigger of a plan (activityDefinitionId -1) or of one of its activities.
 */
public class TriggerDefinitionStruct implements Serializable {

  /**
   * Renumbered with the plan by changeDefinitionIds, which also resets both parent ids.
   */
  public long id;
  public long processDefinitionId;
  public long activityDefinitionId;
  public String label;
  public int typeId;
  public int state;
  /** The event the trigger takes and what it does with it (XML, see gui.trigger.CacheTriggerDefImpl); may be null. */
  public String definition;
}
