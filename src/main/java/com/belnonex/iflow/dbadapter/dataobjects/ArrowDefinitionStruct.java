package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An arrow of a plan, between two activity definitions.
 */
public class ArrowDefinitionStruct implements Serializable {

  public long arrowDefinitionId;
  /**
   * createProcessDefinition overwrites this when the plan is given a new id.
   */
  public long processDefinitionId;
  /**
   * Both ends are activityDefinitionId values of activities in the same plan.
   */
  public long srcActivityDefinitionId;
  public long targetActivityDefinitionId;
  public String label;
  public String viewerScript;
  public int posX1;
  public int posY1;
  public int posX2;
  public int posY2;
}
