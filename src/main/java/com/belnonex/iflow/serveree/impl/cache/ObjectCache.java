package com.belnonex.iflow.serveree.impl.cache;

import com.belnonex.iflow.serveree.impl.analytics.AnalyticsTimerTaskHandler;

/**
 * The server's cache of loaded objects.
 */
public class ObjectCache {

  private static AnalyticsTimerTaskHandler analyticsTimerTask;

  public static void setAnalyticsTimerTask(AnalyticsTimerTaskHandler task) {
    analyticsTimerTask = task;
  }
}
