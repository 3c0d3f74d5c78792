package com.belnonex.iflow.commonee;

import com.belnonex.iflow.common.DebugLog;

/**
 * The periodic poll of the SMS connector. This edition has no SMS gateway to poll,
 * so starting it reports that the connector could not be started.
 */
public class SmsConnectorTimerEvent {

  private static DebugLog dLog = new DebugLog("SmsConnector");

  /**
   * intervalMillis is not used. The constructor only logs message 10129 with the configured
   * address and schedules nothing.
   */
  public SmsConnectorTimerEvent(int intervalMillis) {
    dLog.prn(0, 10129, SystemEnvironment.vSMSConnectorAddress);
  }
}
