package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A response of a KPI threshold.
 */
public class KPIResponseStruct implements Serializable {

  public long responseId;
  public long thresholdId;
}
