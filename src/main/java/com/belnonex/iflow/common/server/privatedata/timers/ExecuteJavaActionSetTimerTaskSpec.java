package com.belnonex.iflow.common.server.privatedata.timers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs a JavaActionSet when the timer fires. The set is kept as its XML text, the form the
 * server's JavaActionEngine runs.
 */
public class ExecuteJavaActionSetTimerTaskSpec extends TimerTaskSpec {

	/**
	 * newSpec maps this tag to this class. Renaming it makes stored JAVAACTIONSETTASK timers fail
	 * with 10107.
	 */
	static final String TAG = "JAVAACTIONSETTASK";

	private String javaActionSetField;

	public String getJavaActionSetField() {
		return javaActionSetField;
	}

	public void setJavaActionSetField(String javaActionSetField) {
		this.javaActionSetField = javaActionSetField;
	}

	String tagName() {
		return TAG;
	}

	void writeFields(Document doc, Element taskEle) {
		// The set's XML is stored as the text of JAVAACTIONSET. Null writes nothing and reads back
		// null.
		writeField(doc, taskEle, "JAVAACTIONSET", javaActionSetField);
	}

	boolean readField(String name, String value) {
		if (!name.equals("JAVAACTIONSET"))
			return false;
		javaActionSetField = value;
		return true;
	}
}
