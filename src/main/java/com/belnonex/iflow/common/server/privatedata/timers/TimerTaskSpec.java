package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.DOMUtils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One task a timer runs when it fires. Each kind is written in the timer XML as an element of its
 * own tag whose children hold the kind's values; a value that is null has no child.
 */
public abstract class TimerTaskSpec implements Serializable {

	/** The element name of this kind of task in the timer XML. */
	abstract String tagName();

	/** Writes this task's values as children of its element. */
	abstract void writeFields(Document doc, Element taskEle);

	/**
	 * Takes one value read from the XML.
	 * @return false when this kind of task has no value of that name
	 */
	abstract boolean readField(String name, String value);

	/** A new, empty task of the kind written under tagName, or null for an unknown tag. */
	static TimerTaskSpec newSpec(String tagName) {
		// A new kind must be added here, or stored timers using it fail with 10107. Kinds must
		// live in this package, since the abstract methods are package-private.
		if (tagName.equals(ScriptTimerTaskSpec.TAG))
			return new ScriptTimerTaskSpec();
		if (tagName.equals(SendMailTimerTaskSpec.TAG))
			return new SendMailTimerTaskSpec();
		if (tagName.equals(EscalateTimerTaskSpec.TAG))
			return new EscalateTimerTaskSpec();
		if (tagName.equals(ExecuteJavaActionSetTimerTaskSpec.TAG))
			return new ExecuteJavaActionSetTimerTaskSpec();
		if (tagName.equals(CompleteTimerTaskSpec.TAG))
			return new CompleteTimerTaskSpec();
		return null;
	}

	/**
	 * A null value writes no child, so the reader leaves that value null.
	 */
	static void writeField(Document doc, Element taskEle, String name, String value) {
		if (value != null)
			DOMUtils.createChildElement(doc, taskEle, name, value);
	}
}
