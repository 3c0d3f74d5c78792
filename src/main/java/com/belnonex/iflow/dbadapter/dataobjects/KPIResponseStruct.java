package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A response of a KPI threshold.
 */
public class KPIResponseStruct implements Serializable {

  public long responseId;
  /**
   * Filled from the owning threshold when read, not from a KPIResponse column.
   */
  public long thresholdId;
  /** What is to be done when the threshold is reached. */
  public String action;
}
