package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.serveree.impl.common.SrvrUtils;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Vector;

/**
 * Finds the plans and process instances that the script host objects act on. The elements
 * found while a script or trigger runs on a thread (between beginTouched and endTouched) are
 * noted, so that what they leave to post (the events of a started process or of a choice, their
 * notifications) is posted at the end, with the caller's transaction.
 */
public class ElementLocator
{
	/**
	 * One list per thread, so scripts running on different threads note their elements apart.
	 */
	private static final ThreadLocal touched = new ThreadLocal();

	private static DebugLog dLog = new DebugLog("ElementLocator");

	/**
	 * @return the ProcessInstanceER (ProcessInstanceElement) or ProcessDefinitionER
	 *         (ProcessDefinitionElement) of that id
	 * @throws ServerOperationFailed 10545 for another element type
	 */
	public Object getTWFElement(TWFElementTypeEnum type, long id, String clientContext) throws ServerOperationFailed
	{
		Object element;
		if (type == TWFElementTypeEnum.ProcessInstanceElement)
			element = LookupService.getProcessInstance(id, clientContext);
		else if (type == TWFElementTypeEnum.ProcessDefinitionElement)
			element = LookupService.getProcessDefinition(id, clientContext);
		else
			throw new ServerOperationFailed(10545, "element type " + type.value());
		// Without beginTouched on this thread there is no list, and nothing is noted.
		Vector v = (Vector) touched.get();
		if (v != null)
			v.addElement(element);
		return element;
	}

	/** Starts noting the elements found on this thread; returns the list of an outer run, if any. */
	public static Vector beginTouched()
	{
		Vector outer = (Vector) touched.get();
		// A nested run starts with an empty list. The outer list is returned so that endTouched
		// can put it back.
		touched.set(new Vector());
		return outer;
	}

	/**
	 * Stops noting (the outer run's list is noted again) and, when post is true, posts what the
	 * elements found since beginTouched leave to post.
	 */
	public static void endTouched(Vector outer, boolean post) throws ServerOperationFailed
	{
		Vector elements = (Vector) touched.get();
		// The outer list is restored before posting, so elements found while posting are noted to
		// the outer run.
		touched.set(outer);
		// A null list means beginTouched was not called on this thread.
		if (!post || elements == null)
			return;
		Vector enactments = new Vector();
		Vector notifications = new Vector();
		Vector sqNotifications = new Vector();
		Vector timers = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			Object o = elements.elementAt(i);
			if (o instanceof ProcessInstanceER) {
				ProcessInstanceER pi = (ProcessInstanceER) o;
				enactments.addAll(pi.getEnactmentsToPost());
				notifications.addAll(pi.getNotificationsToPost());
				sqNotifications.addAll(pi.getSQNotificationsToPost());
				timers.addAll(pi.getTimerInstanceToPost());
			} else {
				// Anything other than an instance is taken as a plan, because getTWFElement notes
				// only these two kinds.
				ProcessDefinitionER pd = (ProcessDefinitionER) o;
				enactments.addAll(pd.getEnactmentsToPost());
				notifications.addAll(pd.getNotificationsToPost());
				sqNotifications.addAll(pd.getSQNotificationsToPost());
				timers.addAll(pd.getTimerInstanceToPost());
			}
		}
		if (DebugLog.TRACE_INF)
			dLog.prn("endTouched: posting " + enactments.size() + " events of " + elements.size() + " elements");
		// The events of all elements are handed over in one call.
		SrvrUtils.postEvents(enactments, notifications, sqNotifications, timers);
	}
}
