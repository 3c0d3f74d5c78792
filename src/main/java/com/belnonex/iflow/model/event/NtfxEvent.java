package com.belnonex.iflow.model.event;

import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;

import java.util.EventObject;

/**
 * One server notification as the listeners see it: what happened (getType, a NotificationTypeEnum
 * value) to which object (getObjectType, a NotificationClassEnum value, and getObjectId), with
 * what the lists show of that object. The source is the NotificationData; the getters read the
 * fields of its plan, process instance, activity instance or work item kind. A getter that the
 * kind has no value for answers null, or -1 for a number.
 */
public class NtfxEvent extends EventObject {

  private int type;
  private int objectType;
  /**
   * -1 and null mark values the notification kind does not carry.
   */
  private long objectId = -1;
  private int objectState = -1;
  private String objectName;
  private String objectOwner;
  private String objectInitiator;
  private String objectAssignee;
  private long objectTimeStamp = -1;
  private int priority = -1;
  private long nodeInstanceId = -1;
  private long processId = -1;
  private String processInstanceName;
  private String processInstanceTitle;
  private String planName;
  private String planIdentifier;
  private int majorVersion = -1;
  private int minorVersion = -1;

  public NtfxEvent(NotificationData nd) {
    // The NotificationData stays the source, so listeners can still read fields not copied here.
    super(nd);
    type = nd.eventType;
    objectType = nd.eventClass;
    // Only these four kinds are read. Any other NotificationData leaves everything but type and
    // objectType at -1 or null.
    if (nd instanceof PDNotificationData) {
      PDNotificationData pd = (PDNotificationData) nd;
      objectId = pd.procDefId;
      objectName = pd.procDefLabel;
      objectOwner = pd.procDefOwner;
      objectState = pd.procDefState;
      majorVersion = pd.procDefMajorVersion;
      minorVersion = pd.procDefMinorVersion;
    } else if (nd instanceof PINotificationData) {
      PINotificationData pi = (PINotificationData) nd;
      objectId = pi.procInstId;
      // For a process instance, its own id is also the process id and its label the instance name.
      processId = pi.procInstId;
      objectName = pi.procInstLabel;
      processInstanceName = pi.procInstLabel;
      objectOwner = pi.procInstOwner;
      objectInitiator = pi.procInstInitiator;
      objectState = pi.procInstState;
      priority = pi.priority;
    } else if (nd instanceof AINotificationData) {
      AINotificationData ai = (AINotificationData) nd;
      objectId = ai.activityInstanceId;
      // An activity instance is the node instance, so both ids hold the same value.
      nodeInstanceId = ai.activityInstanceId;
      processId = ai.processInstanceId;
      objectState = (int) ai.activityInstanceState;
    } else if (nd instanceof WINotificationData) {
      // A work item carries the most: its own fields plus those of its activity, process instance
      // and plan.
      WINotificationData wi = (WINotificationData) nd;
      objectId = wi.workItemId;
      objectName = wi.activityLabel;
      objectAssignee = wi.responsible;
      objectState = (int) wi.workItemState;
      objectTimeStamp = wi.timeStamp;
      priority = wi.priority;
      nodeInstanceId = wi.activityInstanceId;
      processId = wi.processInstanceId;
      processInstanceName = wi.processInstanceLabel;
      processInstanceTitle = wi.processInstanceTitle;
      planName = wi.processDefinitionLabel;
      planIdentifier = wi.templateIdentifier;
    }
  }

  public int getType() {
    return type;
  }

  public int getObjectType() {
    return objectType;
  }

  public long getObjectId() {
    return objectId;
  }

  public int getObjectState() {
    return objectState;
  }

  public String getObjectName() {
    return objectName;
  }

  public String getObjectOwner() {
    return objectOwner;
  }

  public String getObjectInitiator() {
    return objectInitiator;
  }

  public String getObjectAssignee() {
    return objectAssignee;
  }

  public long getObjectTimeStamp() {
    return objectTimeStamp;
  }

  public int getPriority() {
    return priority;
  }

  public long getNodeInstanceId() {
    return nodeInstanceId;
  }

  public long getProcessId() {
    return processId;
  }

  public String getProcessInstanceName() {
    return processInstanceName;
  }

  public String getProcessInstanceTitle() {
    return processInstanceTitle;
  }

  public String getPlanName() {
    return planName;
  }

  public String getPlanIdentifier() {
    return planIdentifier;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }
}
