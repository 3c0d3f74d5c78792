package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What ProcessTimer and ActivityTimer share: a time spec, the tasks in the order they run, and
 * their XML form, which differs only in the root tag:
 * <pre>
 * &lt;ACTIVITYTIMER&gt;
 *   &lt;TIMESPEC TYPE="2"&gt;&lt;INTERVAL&gt;3600000&lt;/INTERVAL&gt;&lt;/TIMESPEC&gt;
 *   &lt;SCRIPTTASK&gt;&lt;SCRIPT&gt;...&lt;/SCRIPT&gt;&lt;/SCRIPTTASK&gt;
 * &lt;/ACTIVITYTIMER&gt;
 * </pre>
 */
public abstract class TimerPD implements Serializable {

	private static DebugLog dLog = new DebugLog("TimerPD");

	private TimerTimeSpec timeSpec;
	/**
	 * Starts as an empty array so toXML can loop without a null check. After setTaskSpecs(null),
	 * toXML fails with 10431.
	 */
	private TimerTaskSpec[] taskSpecs = new TimerTaskSpec[0];

	public TimerTimeSpec getTimeSpec() {
		return timeSpec;
	}

	public void setTimeSpec(TimerTimeSpec timeSpec) {
		this.timeSpec = timeSpec;
	}

	public TimerTaskSpec[] getTaskSpecs() {
		return taskSpecs;
	}

	public void setTaskSpecs(TimerTaskSpec[] taskSpecs) {
		// The array is kept, not copied, so later changes by the caller show through.
		this.taskSpecs = taskSpecs;
	}

	static String toXML(TimerPD timer, String rootTag) throws PrivateDataException {
		try {
			Document doc = DOMUtils.createDocument(rootTag);
			Element root = doc.getDocumentElement();
			// A null time spec writes no TIMESPEC. fromXML then leaves timeSpec as it was, which
			// is null on a new timer.
			if (timer.timeSpec != null) {
				Element tsele = DOMUtils.createChildElement(doc, root, "TIMESPEC");
				tsele.setAttribute("TYPE", Integer.toString(timer.timeSpec.getTimerType()));
				TimerTaskSpec.writeField(doc, tsele, "INTERVAL", timer.timeSpec.getTimeInterval());
			}
			for (int i = 0; i < timer.taskSpecs.length; i++) {
				// Tasks are written in array order, and fromXML reads them back in document order,
				// so run order survives a round trip.
				Element taskele = DOMUtils.createChildElement(doc, root, timer.taskSpecs[i].tagName());
				timer.taskSpecs[i].writeFields(doc, taskele);
			}
			return DOMUtils.convertDomToString(doc);
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10431, e);
			dLog.prn(0, "toXML: " + pde.getMessage());
			throw pde;
		}
	}

	/** Fills timer from xml, whose root must be rootTag. */
	static void fromXML(String xml, String rootTag, TimerPD timer) throws PrivateDataException {
		Element root;
		// Only parsing is wrapped here. Later errors come from failed() with their own codes:
		// 10104 for a bad time spec or field, 10107 for an unknown task tag.
		try {
			root = DOMUtils.convertStringToDom(xml);
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10103, e);
			dLog.prn(0, "fromXML: " + pde.getMessage());
			throw pde;
		}
		if (!root.getTagName().equals(rootTag))
			throw failed(10103, root.getTagName());

		Vector tasks = new Vector();
		Enumeration children = DOMUtils.getChildElements(root);
		while (children.hasMoreElements()) {
			Element ele = (Element) children.nextElement();
			String tag = ele.getTagName();
			// TIMESPEC may sit anywhere among the tasks. If there are several, the last one wins.
			if (tag.equals("TIMESPEC")) {
				int type;
				try {
					// A missing or non-numeric TYPE fails with 10104, and the message includes the
					// raw value.
					type = Integer.parseInt(ele.getAttribute("TYPE"));
				} catch (NumberFormatException e) {
					throw failed(10104, "TYPE=" + ele.getAttribute("TYPE"));
				}
				String interval = null;
				Enumeration tsenum = DOMUtils.getChildElements(ele);
				while (tsenum.hasMoreElements()) {
					Element tsele = (Element) tsenum.nextElement();
					// Only INTERVAL is allowed. If there are several, the last wins; if there is
					// none, interval is null. The type is not range-checked.
					if (!tsele.getTagName().equals("INTERVAL"))
						throw failed(10104, tsele.getTagName());
					interval = DOMUtils.textValueOf(tsele, true);
				}
				timer.timeSpec = new TimerTimeSpec(interval, type);
			} else {
				// Any other child of the root is taken as a task tag.
				TimerTaskSpec spec = TimerTaskSpec.newSpec(tag);
				if (spec == null)
					throw failed(10107, tag);
				Enumeration fields = DOMUtils.getChildElements(ele);
				while (fields.hasMoreElements()) {
					Element field = (Element) fields.nextElement();
					// A task element with no children is kept with all its values null.
					if (!spec.readField(field.getTagName(), DOMUtils.textValueOf(field, true)))
						throw failed(10104, tag + "/" + field.getTagName());
				}
				tasks.addElement(spec);
			}
		}
		// Tasks are replaced only after the whole loop succeeds. A failure after a TIMESPEC leaves
		// the new timeSpec set and the old tasks in place.
		timer.taskSpecs = (TimerTaskSpec[]) tasks.toArray(new TimerTaskSpec[tasks.size()]);
	}

	/**
	 * Returns rather than throws, so callers write "throw failed(...)" and the compiler sees the
	 * branch end.
	 */
	private static PrivateDataException failed(int code, String what) {
		PrivateDataException pde = new PrivateDataException(code, what);
		dLog.prn(0, "fromXML: " + pde.getMessage());
		return pde;
	}
}
