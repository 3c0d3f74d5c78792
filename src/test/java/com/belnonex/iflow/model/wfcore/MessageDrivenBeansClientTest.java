package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertNotNull;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Connection;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * A client that runs in a container deploying the two message-driven beans on the notification
 * topics (DeployMessageDrivenBeans=yes) opens no subscriber of its own: the beans feed its queues.
 */
public class MessageDrivenBeansClientTest {

    /**
     * added.take() blocks with no time limit, so the test timeout is what stops it when no
     * notification arrives.
     */
    @Test(timeout = 60000)
    public void theBeansFeedTheListsOfTheSession() throws Exception {
        Properties settings = TestServer.clientSettings();
        settings.setProperty("DeployMessageDrivenBeans", "yes");
        // the container's part: the topics delivered to the beans
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(settings.getProperty("JmsNamingProviderURL"));
        // ActiveMQ deserializes object message payloads only from trusted packages; the
        // notifications are com.belnonex objects inside java.util Vectors.
        factory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.belnonex"));
        Connection container = factory.createConnection();
        deliver(container, settings.getProperty("JmsNotificationTopic"), new NotificationDispatcherMB());
        deliver(container, settings.getProperty("JmsSQNotificationTopic"), new SQNotificationDispatcherMB());
        // The consumers are set up first; start begins delivery to the beans.
        container.start();

        WFSessionImpl bob = new WFSessionImpl();
        bob.initForApplication(new String[0], settings);
        bob.logIn("iflow-in-a-container", "bob", "bob");
        try {
            BlockingQueue<Long> added = new LinkedBlockingQueue<>();
            WFObjectListListener listener = new WFObjectListListener() {
                public void objectAdded(Object o) { added.add(((WorkItem) o).getId()); }
                public void objectRemoved(Object o) { }
                public void objectModified(Object o) { }
            };
            WFObjectListImpl list = new WFObjectListImpl(bob);
            // The list listens before the process starts, so the new work item's notification
            // cannot be missed.
            list.openListWithNotification(11, listener);
            new ProcessInstantiatorImpl(ClientFixture.newPlan(bob, "Contained"), bob).startNewProcess();
            // Blocks until a bean delivers the added work item, then checks that the list holds
            // it.
            assertNotNull(list.getObject(added.take()));
            list.closeListWithNotification(listener);
        } finally {
            bob.logOut();
            container.close();
        }
    }

    private static void deliver(Connection c, String topic, MessageListener bean) throws Exception {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        s.createConsumer(s.createTopic(topic)).setMessageListener(bean);
    }
}
