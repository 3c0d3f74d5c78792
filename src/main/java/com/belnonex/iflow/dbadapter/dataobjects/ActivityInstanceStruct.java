package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An activity (node) instance of a process instance. State codes: 0 Initial, 1 Ready,
 * 2 Disabled, 3 Running, 4 WaitingOnSubProcess, 5 Closed, 6 Aborted, 7 Completed,
 * 8 LastWorkItemCompleted, 9 LastWorkItemAborted, 10 Error. Attachments are a serialized
 * NameValueSet; a due date expiration time of 0 or less means none.
 */
public class ActivityInstanceStruct implements Serializable {

  private long activityInstanceId;
  private long activityDefinitionId;
  private long processInstanceId;
  private String activityLabel;
  private long typeId;
  /**
   * Holds one of the codes 0 to 10 listed above. The setter does not check the range.
   */
  private int state;
  /**
   * Built by ActivityFlags.flagsOf from the definition. Read it with the ActivityFlags has*
   * methods, not with ProcessFlags.
   */
  private long flags;
  private boolean inTxn;
  private long subProcessInstanceId;
  private String subProcessInstanceURI;
  /**
   * 0 or less means no due date, so for example both 0 and -1 mean none.
   */
  private long dueDateExpirationTime;
  /**
   * Serialized NameValueSet bytes, stored and returned as given.
   */
  private byte[] attachments;
  private byte[] privateData;
  private DataSetInstanceStruct dataSet;
  private NameValueStruct[] customFields;
  private TimerInstanceStruct[] timers;

  public long getActivityInstanceId() {
    return activityInstanceId;
  }

  public void setActivityInstanceId(long activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
  }

  public long getActivityDefinitionId() {
    return activityDefinitionId;
  }

  public void setActivityDefinitionId(long activityDefinitionId) {
    this.activityDefinitionId = activityDefinitionId;
  }

  public long getProcessInstanceId() {
    return processInstanceId;
  }

  public void setProcessInstanceId(long processInstanceId) {
    this.processInstanceId = processInstanceId;
  }

  public String getActivityLabel() {
    return activityLabel;
  }

  public void setActivityLabel(String activityLabel) {
    this.activityLabel = activityLabel;
  }

  public long getTypeId() {
    return typeId;
  }

  public void setTypeId(long typeId) {
    this.typeId = typeId;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public long getFlags() {
    return flags;
  }

  /**
   * Stores any value, including bits that ActivityFlags does not define.
   */
  public void setFlags(long flags) {
    this.flags = flags;
  }

  public boolean isInTxn() {
    return inTxn;
  }

  public void setInTxn(boolean inTxn) {
    this.inTxn = inTxn;
  }

  public long getSubProcessInstanceId() {
    return subProcessInstanceId;
  }

  public void setSubProcessInstanceId(long subProcessInstanceId) {
    this.subProcessInstanceId = subProcessInstanceId;
  }

  public String getSubProcessInstanceURI() {
    return subProcessInstanceURI;
  }

  public void setSubProcessInstanceURI(String subProcessInstanceURI) {
    this.subProcessInstanceURI = subProcessInstanceURI;
  }

  public long getDueDateExpirationTime() {
    return dueDateExpirationTime;
  }

  public void setDueDateExpirationTime(long dueDateExpirationTime) {
    this.dueDateExpirationTime = dueDateExpirationTime;
  }

  /**
   * Returns the stored array itself, so writing into it changes this struct.
   */
  public byte[] getAttachments() {
    return attachments;
  }

  public void setAttachments(byte[] attachments) {
    this.attachments = attachments;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getPrivateData() {
    return privateData;
  }

  public void setPrivateData(byte[] privateData) {
    this.privateData = privateData;
  }

  public DataSetInstanceStruct getDataSet() {
    return dataSet;
  }

  public void setDataSet(DataSetInstanceStruct dataSet) {
    this.dataSet = dataSet;
  }

  /**
   * Returns the stored array itself. Replacing an element changes this struct.
   */
  public NameValueStruct[] getCustomFields() {
    return customFields;
  }

  public void setCustomFields(NameValueStruct[] customFields) {
    this.customFields = customFields;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public TimerInstanceStruct[] getTimers() {
    return timers;
  }

  public void setTimers(TimerInstanceStruct[] timers) {
    this.timers = timers;
  }
}
