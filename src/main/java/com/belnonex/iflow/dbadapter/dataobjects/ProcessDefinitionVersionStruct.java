package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * The version record of a plan name: its latest and its published definition.
 */
public class ProcessDefinitionVersionStruct implements Serializable {

  public String label;
  /**
   * -1 when there is no definition, and publishedProcessDefinitionId -1 when none is published.
   */
  public long latestProcessDefinitionId;
  public long publishedProcessDefinitionId;
  public int latestMajorVersion;
  public int latestMinorVersion;
}
