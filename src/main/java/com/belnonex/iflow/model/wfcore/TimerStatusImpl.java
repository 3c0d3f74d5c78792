package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;

/**
 * The state of one running timer, as the server reported it.
 */
public class TimerStatusImpl implements TimerStatus {

  /**
   * The given object is kept, not copied, so later changes to it show through every getter; a null
   * status makes each getter throw NullPointerException.
   */
  private TimerStatusAtt _status;

  TimerStatusImpl(TimerStatusAtt status) {
    _status = status;
  }

  public long getTimerInstanceId() {
    return _status.timerInstanceId;
  }

  public long getTimerDefinitionId() {
    return _status.timerDefinitionId;
  }

  public long getActivityInstanceId() {
    return _status.activityInstanceId;
  }

  public long getDueTime() {
    return _status.dueTime;
  }

  public int getIsHandled() {
    return _status.isHandled;
  }
}
