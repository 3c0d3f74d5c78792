package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Thread that takes the sequence id notifications off the SQ queue and forwards each of them to
 * the NtfxFilterers (the plan and process instance proxies) registered under the id of the object
 * it is about: the plan id for a plan, the process instance id otherwise.
 */
public class SQNtfxDispatcher extends Thread {

	/**
	 * Flag used to stop the thread.
	 */
	private boolean _stop = false;

	/**
	 * The SQ event Queue of the relevant UserAgent.
	 */
	private Queue _eventQueue = null;

	/**
	 * Long object id -> Vector of the NtfxFilterers registered under it.
	 */
	private Hashtable _listeners = new Hashtable();

	/**
	 * Constructor for the dispatcher.
	 * @param eventQueue the SQ event Queue.
	 * @param threadNo the thread number.
	 */
	public SQNtfxDispatcher(Queue eventQueue, int threadNo) {
		super();
		Log.println(3, "SQNtfxDispatcher.SQNtfxDispatcher() Thread #" + threadNo);
		_eventQueue = eventQueue;
	}

	/**
	 * Makes the thread stop.
	 */
	public void stopThread() {
		// _stop is checked only between notifications, so the thread ends after the item it waits
		// for, or when remove() gives null.
		_stop = true;
	}

	/**
	 * Registers a filterer for the notifications about the object with the given id.
	 */
	public synchronized void registerListner(long id, NtfxFilterer filterer) {
		Long key = new Long(id);
		Vector filterers = (Vector) _listeners.get(key);
		if (filterers == null) {
			filterers = new Vector();
			_listeners.put(key, filterers);
		}
		// A filterer is registered at most once per id; a repeated call changes nothing.
		if (!filterers.contains(filterer))
			filterers.addElement(filterer);
	}

	/**
	 * Removes a filterer registered under the given id.
	 */
	public synchronized void unRegisterListner(long id, NtfxFilterer filterer) {
		Long key = new Long(id);
		Vector filterers = (Vector) _listeners.get(key);
		if (filterers != null) {
			filterers.removeElement(filterer);
			// An empty Vector is dropped so the table keeps no ids nobody listens for.
			if (filterers.isEmpty())
				_listeners.remove(key);
		}
	}

	/**
	 * The filterers registered under an id, copied so that they can be called while others
	 * register or unregister (a proxy unregisters itself when it is told of a delete).
	 */
	private synchronized Vector getListeners(long id) {
		Vector filterers = (Vector) _listeners.get(new Long(id));
		return filterers == null ? null : (Vector) filterers.clone();
	}

	/**
	 * Takes each notification off the queue and forwards it. Ends when stopped, or when the
	 * queue is shut down.
	 */
	public void run() {
		while (!_stop) {
			try {
				Object tmpObj = _eventQueue.remove();
				// null from the queue means it was shut down, and ends the loop.
				if (tmpObj == null)
					break;
				if (!(tmpObj instanceof SQNotificationData)) {
					Log.println(0, "SQNtfxDispatcher: ignored " + tmpObj);
					continue;
				}
				SQNotificationData sqnd = (SQNotificationData) tmpObj;
				// Plan notifications are keyed by procDefId, all others by procInstId, matching
				// the ids the proxies register under.
				long id = sqnd.objectType == NotificationClassEnum.ProcessDefinition.value()
					? sqnd.procDefId : sqnd.procInstId;
				Vector filterers = getListeners(id);
				if (filterers == null)
					continue;
				// Forwarding runs on the copy and outside the lock, so a filterer may unregister
				// itself from within forward.
				for (int i = 0; i < filterers.size(); i++) {
					((NtfxFilterer) filterers.elementAt(i)).forward(sqnd);
				}
			} catch (Exception ex) {
				// The exception is logged and the loop goes on. A throwing filterer skips the
				// remaining filterers for that notification only.
				Log.println(0, "SQNtfxDispatcher: " + ex);
				Log.printStack(0, ex);
			}
		}
	}
}
