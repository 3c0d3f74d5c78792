package com.belnonex.iflow.common.server.privatedata.timers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Runs a script when the timer fires. */
public class ScriptTimerTaskSpec extends TimerTaskSpec {

	/**
	 * newSpec maps this tag to this class. Renaming it breaks reading of stored SCRIPTTASK timers.
	 */
	static final String TAG = "SCRIPTTASK";

	private String script;

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	String tagName() {
		return TAG;
	}

	void writeFields(Document doc, Element taskEle) {
		// A null script writes no SCRIPT element and reads back null.
		writeField(doc, taskEle, "SCRIPT", script);
	}

	boolean readField(String name, String value) {
		if (!name.equals("SCRIPT"))
			return false;
		script = value;
		return true;
	}
}
