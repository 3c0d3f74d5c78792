package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A KPI definition with its thresholds: which dashboard figure it watches, of which plan or
 * activity definition.
 */
public class KPIDefinitionStruct implements Serializable {

  /**
   * Matched by kpiId when thresholds and their responses are read back.
   */
  public long kpiId;
  /**
   * The figure (DashboardKPI): 0 activity wait time, 1 activities waiting, 2 activity cycle time,
   * 3 process wait time, 4 processes waiting, 5 process cycle time (objectId: the activity or
   * plan definition); 6 average time of all activities, 7 of all processes, 8 all processes waiting.
   */
  public int figure;
  public long objectId;
  /**
   * Stored with their array index as seqNo and read back in that order; null stores no thresholds.
   */
  public KPIThresholdStruct[] thresholds;
}
