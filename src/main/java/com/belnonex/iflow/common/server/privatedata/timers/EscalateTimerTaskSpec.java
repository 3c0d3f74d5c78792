package com.belnonex.iflow.common.server.privatedata.timers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Escalates the activity to the listed users and groups when the timer fires. */
public class EscalateTimerTaskSpec extends TimerTaskSpec {

	/**
	 * newSpec maps this tag to this class. Renaming it makes stored ESCALATETASK timers unreadable
	 * (10107).
	 */
	static final String TAG = "ESCALATETASK";

	private String nameList;
	private String groupList;

	public String getNameList() {
		return nameList;
	}

	public void setNameList(String nameList) {
		this.nameList = nameList;
	}

	public String getGroupList() {
		return groupList;
	}

	public void setGroupList(String groupList) {
		this.groupList = groupList;
	}

	String tagName() {
		return TAG;
	}

	void writeFields(Document doc, Element taskEle) {
		// A null list writes no element and reads back null.
		writeField(doc, taskEle, "NAMELIST", nameList);
		writeField(doc, taskEle, "GROUPLIST", groupList);
	}

	boolean readField(String name, String value) {
		// If a name repeats, the last value wins. Any other name returns false, which fails the
		// read with 10104.
		if (name.equals("NAMELIST"))
			nameList = value;
		else if (name.equals("GROUPLIST"))
			groupList = value;
		else
			return false;
		return true;
	}
}
