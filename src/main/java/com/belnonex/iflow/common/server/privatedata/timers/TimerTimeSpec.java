package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * When a timer fires: the time type (0 to 4, as TimerDef has them) and the interval text, kept
 * as the client gave it.
 */
public class TimerTimeSpec implements Serializable {

	/**
	 * No setters exist. To change a time spec, pass a new one to setTimeSpec.
	 */
	private String timeInterval;
	private int timerType;

	public TimerTimeSpec(String timeInterval, int timerType) {
		// Neither value is checked. The interval is null when the XML had no INTERVAL.
		this.timeInterval = timeInterval;
		this.timerType = timerType;
	}

	public String getTimeInterval() {
		return timeInterval;
	}

	public int getTimerType() {
		return timerType;
	}
}
