package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

/**
 * The private data of an activity timer definition (ActivityTimerDefinitionStruct.timerData),
 * root tag ACTIVITYTIMER.
 */
public class ActivityTimer extends TimerPD {

	public static String convertATToXML(ActivityTimer at) throws PrivateDataException {
		// Differs from ProcessTimer only in the root tag.
		return toXML(at, "ACTIVITYTIMER");
	}

	public static ActivityTimer convertATFromXML(String xml) throws PrivateDataException {
		ActivityTimer at = new ActivityTimer();
		// Fails with 10103 if the root is PROCESSTIMER or any other tag.
		fromXML(xml, "ACTIVITYTIMER", at);
		return at;
	}
}
