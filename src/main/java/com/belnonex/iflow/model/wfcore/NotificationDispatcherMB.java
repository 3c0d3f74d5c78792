package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.wfcore.ee.UserAgentServiceProxyImpl;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;

import java.util.Vector;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;


/**
 * This is a MessageDrivenBean that receives notification messages. 
 * The received time is set on each notification (a NotificationData object or a Vector),
 * which is then appended to the notification queue of UserAgentServiceProxyImpl.
 * 
 */
public class NotificationDispatcherMB implements MessageDrivenBean, MessageListener
{
	private MessageDrivenContext mdc = null;
	
	public void setMessageDrivenContext(MessageDrivenContext mdc) {
		this.mdc = mdc;
	}
	
	public void ejbCreate() {
	}
	
	public void onMessage(Message msg) {
	    try{
	    	// Only JMSException is caught; a message that is not an ObjectMessage throws
	    	// ClassCastException out of onMessage.
	    	ObjectMessage objectMessage = (ObjectMessage) msg;
	    	Object tmpObj = objectMessage.getObject();
	    	
	    	// Initialize the received time
	    	if (tmpObj instanceof NotificationData) {
	    		NotificationData nd = (NotificationData) tmpObj;
    	
	    		// The received object itself is modified before it is queued.
	    		nd.receivedTime = System.currentTimeMillis();
	    	} else if (tmpObj instanceof Vector) {
	    		Long time = new Long(System.currentTimeMillis());
	    		Vector v = (Vector) tmpObj;
	    		// time is at first index
	    		v.insertElementAt(time, 0);
	    		tmpObj = v;
	    	}
	    	    	
	    	// While no queue exists, notifications are dropped without logging.
	    	if (UserAgentServiceProxyImpl.ntfxQ != null) {
	    		UserAgentServiceProxyImpl.ntfxQ.append(tmpObj);
	    	}
	    } catch( JMSException jmse) {
	    	Log.println(0, "JmsNtfxAdapter.onMessage():Could not process received notification; ignored.");
		Log.printStack(0,jmse);
	    }
	}
	
	public void ejbRemove() {
	}
}
