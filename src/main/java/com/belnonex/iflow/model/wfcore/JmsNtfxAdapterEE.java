package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Client-side subscriber of one notification topic of the server, used when the message-driven
 * beans are not deployed. Each message (a NotificationData, or the Vector of NotificationInfo the
 * server sends per transaction) is stamped with the time it was received, as the beans do, and
 * appended to the queue the dispatcher threads read.
 *
 * The connection factory (JmsFactory) and the topic are looked up with the JNDI provider
 * JmsNamingProvider at JmsNamingProviderURL. JMSSpecifications "JMS1.0" (the default) uses the
 * topic API of JMS 1.0, any other value the common API of JMS 1.1.
 */
public class JmsNtfxAdapterEE implements MessageListener {

    private Queue _queue;
    private Connection _connection;

    public JmsNtfxAdapterEE(Properties props, String topicName, Queue queue) throws WFInternalException {
        Log.println(2, "JmsNtfxAdapterEE: " + topicName);
        // Set before the connection starts, because onMessage can run as soon as start is called.
        _queue = queue;
        try {
            Hashtable env = new Hashtable();
            String naming = props.getProperty("JmsNamingProvider");
            // A property left unset leaves InitialContext to its own defaults for that entry.
            if (naming != null)
                env.put(Context.INITIAL_CONTEXT_FACTORY, naming);
            String url = props.getProperty("JmsNamingProviderURL");
            if (url != null)
                env.put(Context.PROVIDER_URL, url);
            // ActiveMQ's JNDI provider binds the topics named in the environment as topic.<name>;
            // other providers ignore the entry and have the topic bound under its name.
            env.put("topic." + topicName, topicName);
            Context ctx = new InitialContext(env);
            Object factory = ctx.lookup(props.getProperty("JmsFactory"));
            Topic topic = (Topic) ctx.lookup(topicName);
            // The context is needed only for these two lookups.
            ctx.close();

            // ActiveMQ reads an ObjectMessage only when the classes in it are of trusted packages.
            if (factory instanceof ActiveMQConnectionFactory)
                ((ActiveMQConnectionFactory) factory).setTrustedPackages(
                    Arrays.asList(new String[] {"java.lang", "java.util", "com.belnonex"}));

            // The factory must implement the API the setting names. Otherwise the cast throws
            // ClassCastException, which is reported below as 11004.
            String spec = props.getProperty("JMSSpecifications", "JMS1.0");
            if (spec.equals("JMS1.0")) {
                TopicConnection tc = ((TopicConnectionFactory) factory).createTopicConnection();
                // Kept before the session is made, so a failure from here on is closed by
                // closeConnection in the catch.
                _connection = tc;
                // Non-transacted with AUTO_ACKNOWLEDGE: a message is acknowledged once onMessage
                // returns, even one that could not be queued.
                TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                ts.createSubscriber(topic).setMessageListener(this);
            } else {
                _connection = ((ConnectionFactory) factory).createConnection();
                Session s = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                s.createConsumer(topic).setMessageListener(this);
            }
            // Delivery begins only on start, after the listener is set.
            _connection.start();
        } catch (Exception e) {
            // Closes a connection made before the failure. closeConnection returns at once if none
            // was made.
            closeConnection();
            WFInternalException wie = new WFInternalException(11004, e);
            Log.println(0, "JmsNtfxAdapterEE: " + topicName + ": " + wie);
            throw wie;
        }
    }

    /**
     * Stamps the received time (on the NotificationData, or as a Long at index 0 of a Vector) and
     * appends the notification to the queue.
     */
    public void onMessage(Message msg) {
        try {
            // A message that is not an ObjectMessage fails the cast here, and is then logged and
            // dropped.
            Object tmpObj = ((ObjectMessage) msg).getObject();
            // A Vector is changed in place: the received time becomes element 0 and each
            // notification moves up one index. Other object types are queued without a stamp.
            if (tmpObj instanceof NotificationData) {
                ((NotificationData) tmpObj).receivedTime = System.currentTimeMillis();
            } else if (tmpObj instanceof Vector) {
                ((Vector) tmpObj).insertElementAt(new Long(System.currentTimeMillis()), 0);
            }
            _queue.append(tmpObj);
        } catch (Exception e) {
            // The exception is not passed on to JMS, so delivery goes on with the next message.
            Log.println(0, "JmsNtfxAdapter.onMessage():Could not process received notification; ignored.");
            Log.printStack(0, e);
        }
    }

    /**
     * Closes the connection with its session and subscriber; a failure is only logged.
     */
    public void closeConnection() {
        Log.println(2, "JmsNtfxAdapterEE.closeConnection");
        // A second call, or a call after a failed constructor, finds null and returns.
        if (_connection == null)
            return;
        try {
            // Closing the connection also closes its sessions and subscribers.
            _connection.close();
        } catch (JMSException e) {
            Log.println(0, "JmsNtfxAdapterEE.closeConnection: " + new WFInternalException(11014, e));
        }
        // Cleared even after a failed close, so the close is not tried again.
        _connection = null;
    }
}
