package com.belnonex.iflow.serveree.impl.analytics;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.commonee.SystemEnvironment;

/**
 * The timer task that feeds the analytics server. This edition has no analytics
 * server, so starting it reports that none is available.
 */
public class AnalyticsTimerTaskHandler {

  private static DebugLog dLog = new DebugLog("Analytics");

  public void startTimer() {
    // Logs message 21000 at level 0 with the configured analytics server name; no timer is
    // started.
    dLog.prn(0, 21000, SystemEnvironment.vAnalyticsServerName);
  }
}
