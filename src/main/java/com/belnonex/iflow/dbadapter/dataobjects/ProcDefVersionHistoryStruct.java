package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * One version in the version history of a plan.
 */
public class ProcDefVersionHistoryStruct implements Serializable {

  public long procDefId;
  public long creationTime;
  public int majorVersion;
  public int minorVersion;
  public int state;
  public String parentVersion;
  /**
   * Read from the plan's owner column.
   */
  public String creator;
  public String versionComment;
}
