package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A running timer of a process or activity instance.
 */
public class TimerInstanceStruct implements Serializable {

  public long timerInstanceId;
  public long timerDefinitionId;
  public long timerTypeId;
  public long realTimeInMillis;
  public long deltaTimeInMillis;
  /**
   * Stored in the TimerInstance column createdTime.
   */
  public long timestamp;
  /**
   * When producerType is ActivityType, this id is also stored as the timer's activity instance.
   */
  public long producerId;
  public long consumerId;
  public long processInstanceId;
  public String eventType;
  public String responsible;
  public int eventCode;
  public int isHandled;
  public DbObjectTypeEnum producerType;
  public DbObjectTypeEnum consumerType;
}
