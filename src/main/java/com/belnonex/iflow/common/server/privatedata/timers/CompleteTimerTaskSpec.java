package com.belnonex.iflow.common.server.privatedata.timers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Completes a voting activity with the given choice (an arrow label) when the timer fires. */
public class CompleteTimerTaskSpec extends TimerTaskSpec {

	/**
	 * newSpec maps this tag to this class. Renaming it makes stored COMPLETETASK timers fail with
	 * 10107.
	 */
	static final String TAG = "COMPLETETASK";

	private String votingChoiceField;

	public String getVotingChoiceField() {
		return votingChoiceField;
	}

	public void setVotingChoiceField(String votingChoiceField) {
		this.votingChoiceField = votingChoiceField;
	}

	String tagName() {
		return TAG;
	}

	void writeFields(Document doc, Element taskEle) {
		writeField(doc, taskEle, "VOTINGCHOICE", votingChoiceField);
	}

	boolean readField(String name, String value) {
		// Any other name returns false, and TimerPD.fromXML then fails with 10104.
		if (!name.equals("VOTINGCHOICE"))
			return false;
		votingChoiceField = value;
		return true;
	}
}
