package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A threshold of a KPI definition with its responses.
 */
public class KPIThresholdStruct implements Serializable {

  public long thresholdId;
  public long kpiId;
  /** The value of the figure at which the threshold is reached. */
  public long value;
  /**
   * Stored and read back in array order; null stores none.
   */
  public KPIResponseStruct[] responses;
}
