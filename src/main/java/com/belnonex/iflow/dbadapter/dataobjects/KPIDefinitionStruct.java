package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A KPI definition with its thresholds.
 */
public class KPIDefinitionStruct implements Serializable {

  public long kpiId;
  public KPIThresholdStruct[] thresholds;
}
