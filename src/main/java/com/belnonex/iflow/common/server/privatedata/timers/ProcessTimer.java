package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

/**
 * The private data of a process timer definition (ProcessTimerDefinitionStruct.timerData), root
 * tag PROCESSTIMER.
 */
public class ProcessTimer extends TimerPD {

	public static String convertPTToXML(ProcessTimer pt) throws PrivateDataException {
		// Differs from ActivityTimer only in the root tag.
		return toXML(pt, "PROCESSTIMER");
	}

	public static ProcessTimer convertPTFromXML(String xml) throws PrivateDataException {
		ProcessTimer pt = new ProcessTimer();
		// Fails with 10103 if the root is ACTIVITYTIMER or any other tag.
		fromXML(xml, "PROCESSTIMER", pt);
		return pt;
	}
}
