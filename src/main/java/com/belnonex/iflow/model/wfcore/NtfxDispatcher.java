package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Thread that takes events from the event queue and forwards each of them
 * to every NtfxFilterer in the NtfxFilterer Hashtable.
 */
public class NtfxDispatcher extends Thread {

/**
 * Flag used to stop the thread.
 */
private boolean _stop = false;

/**
 * The event Queue of the relevant UserAgent.
 */
private Queue _eventQueue = null;

/**
 * The list of ntfxFilterers.
 */
private Hashtable _ntfxFiltererSet = null;

	/**
	 * Constructor for the dispatcher.
	 * @param eventQueue the caller's event Queue.
	 * @param threadNo the thread number.
	 * @param ntfxFiltererSet the filterer list.
	 */	
	public NtfxDispatcher(Queue eventQueue, int threadNo, Hashtable ntfxFiltererSet) {
		super();		
		Log.println(3, "NtfxDispatcher.NtfxDispatcher() Thread #" + threadNo);		
		_eventQueue = eventQueue;
		_ntfxFiltererSet = ntfxFiltererSet;
	}

	/**
	 * Makes the thread stop.
	 */
	public void stopThread() {
		// The flag is checked only after remove() returns, so the thread stops after the current
		// event at the earliest.
		_stop = true;
	}

	/**
	 * Main method to do the processing of NotificationEvent and distribute it amongst the NtfxFilterers.  
	 */	
	public void run(){
		while (!_stop){
			try{		
				// Events are taken from the queue even when there are no filterers, so those
				// events are discarded.
				Object tmpObj = _eventQueue.remove();
				
				if (_ntfxFiltererSet.size() > 0){
					// Work on a clone rather than the real thing
					Hashtable filterer = (Hashtable) _ntfxFiltererSet.clone();
					
					Enumeration sElements = filterer.elements();
					// Enumerate over the elements in the Hashtable and call forward() on each NtfxFilterer.
					while (sElements.hasMoreElements()){	
						NtfxFilterer currentFilterer = (NtfxFilterer)sElements.nextElement();
						if (currentFilterer == null) continue;
						
						// Objects that are neither NotificationData nor Vector are ignored.
						if(tmpObj instanceof NotificationData) {
							currentFilterer.forward((NotificationData)tmpObj);
						} else if(tmpObj instanceof Vector) {
							currentFilterer.forward((Vector)tmpObj);
						}
					}
				} else
					Log.println(2, "No NtfxFilterer available to push()");				
		    } catch( Exception ex) {
		    	// A catch-all keeps the thread alive, but an exception from one filterer skips the
		    	// remaining filterers for that event.
		    	Log.println(0, "NtfxDispatcher: " + ex);
		    	Log.printStack (0, ex);
		    }
		} // end while
	}
}
