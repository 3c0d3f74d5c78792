/*
 * Message-driven bean that takes each JMS message carrying a notification, stamps it with the
 * local receive time and appends it to the static sequence-notification queue
 * `UserAgentServiceProxyImpl.sqntfxQ`. `NotificationData` gets the time in its `receivedTime`
 * field, while a `Vector` gets it as a new first element.
 */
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

public class SQNotificationDispatcherMB implements MessageDrivenBean, MessageListener {
    private MessageDrivenContext mdc = null;

    public void setMessageDrivenContext(MessageDrivenContext mdc) {
	this.mdc = mdc;
    }

    public void ejbCreate() {}

    public void onMessage(Message msg) {
	try {
	    // Only `JMSException` is caught below, so every message is expected to be an
	    // `ObjectMessage`.
	    ObjectMessage objectMessage = (ObjectMessage)msg;
	    Object tmpObj = objectMessage.getObject();
	    if(tmpObj instanceof NotificationData) {
		NotificationData nd = (NotificationData)tmpObj;
		// Stamp the time the notification was received locally.
		nd.receivedTime = System.currentTimeMillis();
	    } else if(tmpObj instanceof Vector) {
		// Prepend the received time to the vector.
		Long time = new Long(System.currentTimeMillis());
		Vector v = (Vector)tmpObj;
		// Existing elements shift up by one, so readers find the receipt time at index 0: [a, b]
		// becomes [time, a, b].
		v.insertElementAt(time, 0);
		tmpObj = v;
	    }
	    // While the queue is null the message is dropped without logging.
	    if (UserAgentServiceProxyImpl.sqntfxQ != null) {
		UserAgentServiceProxyImpl.sqntfxQ.append(tmpObj);
	    }
	} catch (JMSException jmse) {
	    Log.println(0, "JmsNtfxAdapter.onMessage():Could not process received notification; ignored.");
	    Log.printStack(0, jmse);
        }
    }

    public void ejbRemove() { }
}
