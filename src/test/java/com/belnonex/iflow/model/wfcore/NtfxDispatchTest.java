package com.belnonex.iflow.model.wfcore;

import static com.belnonex.iflow.model.wfcore.NtfxFixture.pd;
import static com.belnonex.iflow.model.wfcore.NtfxFixture.pi;
import static com.belnonex.iflow.model.wfcore.NtfxFixture.wi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.event.NtfxEvent;
import com.belnonex.iflow.model.event.NtfxListener;
import com.belnonex.iflow.model.event.ProcessInstanceListener;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;

import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NtfxDispatchTest {

    /**
     * The event type codes set into the fixtures' eventType.
     */
    private static final int CREATE = 0, MODIFY = 2, STATE_CHANGE = 5;

    private NtfxFixture fx;

    @Before
    public void setUp() {
        // Each test gets a fresh fixture with its own dispatcher threads, which tearDown stops.
        fx = new NtfxFixture("alice");
    }

    @After
    public void tearDown() {
        fx.close();
    }

    /**
     * Waits up to five seconds; no element in that time fails the test.
     */
    private static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        T t = q.poll(5, TimeUnit.SECONDS);
        if (t == null)
            fail("nothing dispatched");
        return t;
    }

    @Test(timeout = 20000)
    public void notificationsReachTheListAndInstanceListeners() throws Exception {
        // Filter 7 passes only work items assigned to the session's user (alice).
        NtfxFilterer myWorkItems = new NtfxFilterer(7, fx.session);
        BlockingQueue<NtfxEvent> listEvents = new LinkedBlockingQueue<>();
        myWorkItems.addNtfxListener(listEvents::add);

        ProcessInstanceStruct running = new ProcessInstanceStruct();
        running.processInstanceId = 42;
        running.state = 7;
        // The server answers that getProcInstProxy needs: sequence id 1 and instance details.
        fx.answers.put("piGetSeqId", 1);
        fx.answers.put("piGetAllDetails", running);
        ProcessInstanceProxy pip = ProcessInstanceProxy.getProcInstProxy(42, fx.userAgent, "1");
        ProcessInstanceImpl instance = new ProcessInstanceImpl(42, pip, fx.session);
        BlockingQueue<Integer> instanceEvents = new LinkedBlockingQueue<>();
        ProcessInstanceListener listener = e -> instanceEvents.add(e.getId());
        instance.addProcessInstanceListener(listener);
        // Adding a listener brings an immediate 2017 event.
        assertEquals(2017, (int) next(instanceEvents));

        // One transaction: bob's work item, alice's work item, instance 43's and instance 42's
        // state changes. Only alice's item reaches the list, and only instance 42's change reaches
        // the instance.
        fx.send(wi(CREATE, 5, "bob", 3), wi(CREATE, 6, "alice", 3), pi(STATE_CHANGE, 43, 8),
                pi(STATE_CHANGE, 42, 8));
        NtfxEvent e = next(listEvents);
        assertEquals(6, e.getObjectId());
        assertEquals("alice", e.getObjectAssignee());
        // The node instance id is activityInstanceId, 100 + 6.
        assertEquals(106, e.getNodeInstanceId());
        assertEquals("Expenses", e.getPlanName());
        // the instance closed on the server: its listeners hear of the state change
        assertEquals(2019, (int) next(instanceEvents));
        // Nothing else passed the list's filter: bob's item and both instance notifications were
        // held back.
        assertNull(listEvents.poll(300, TimeUnit.MILLISECONDS));

        // a newer sequence id of the instance refreshes it
        SQNotificationData sq = new SQNotificationData();
        sq.eventType = MODIFY;
        sq.objectType = 2;
        sq.procInstId = 42;
        // 9 is newer than the sequence id 1 the instance was read with.
        sq.sequenceId = 9;
        new SQNotificationDispatcherMB().onMessage(NtfxFixture.message(sq));
        assertEquals(2017, (int) next(instanceEvents));

        instance.removeProcessInstanceListener(listener);
        // With its last listener removed, the instance leaves no filterer behind; only the list's
        // remains.
        assertEquals(1, fx.filterers.size());
        assertTrue(fx.filterers.contains(myWorkItems));
    }

    /** Which of a plan, a process instance and a work item notification each list's filter passes. */
    private String passed(int filter) throws Exception {
        BlockingQueue<NtfxEvent> got = new LinkedBlockingQueue<>();
        NtfxFilterer f = new NtfxFilterer(filter, fx.session);
        f.addNtfxListener(got::add);
        String pass = "";
        for (NotificationData nd : new NotificationData[] {pd(MODIFY, 1, "alice", 1), pi(CREATE, 2, 7),
                wi(STATE_CHANGE, 3, "alice", 3)}) {
            nd.receivedTime = System.currentTimeMillis();
            f.forward(nd);
            // poll does not wait: forward must call the listeners on the calling thread.
            NtfxEvent e = got.poll();
            pass += e == null ? "-" : e.getObjectId();
        }
        f.remove(fx.session);
        return pass;
    }

    @Test
    public void everyListFilterLetsThroughItsKindOfObject() throws Exception {
        for (int filter : new int[] {0, 1, 2, 3, 4, 5, 21})
            assertEquals("filter " + filter, "-2-", passed(filter));
        for (int filter : new int[] {6, 7, 10, 11, 12, 13, 14, 22})
            assertEquals("filter " + filter, "--3", passed(filter));
        for (int filter : new int[] {8, 9, 17})
            assertEquals("filter " + filter, "1--", passed(filter));
        assertEquals("---", passed(15));  // archived lists take no live notification
        assertEquals("---", passed(16));
    }

    private boolean passes(NtfxFilterer f, NotificationData nd) {
        BlockingQueue<NtfxEvent> got = new LinkedBlockingQueue<>();
        NtfxListener l = got::add;
        f.addNtfxListener(l);
        nd.receivedTime = System.currentTimeMillis();
        f.forward(nd);
        f.removeNtfxListener(l);
        return !got.isEmpty();
    }

    @Test
    public void ownerAndLabelFiltersMatchWhatTheListSelects() throws Exception {
        NtfxFilterer myProcesses = new NtfxFilterer(3, fx.session);
        assertTrue(passes(myProcesses, pi(CREATE, 1, 7)));            // alice started it
        PINotificationData coOwned = pi(CREATE, 2, 7);
        coOwned.procInstInitiator = "bob";
        // Owners are a comma-separated list, with spaces after commas ignored. Names must match
        // whole, so "alicia" is not alice.
        coOwned.procInstOwner = "bob, alice";
        assertTrue(passes(myProcesses, coOwned));
        coOwned.procInstOwner = "bob,alicia";
        assertFalse(passes(myProcesses, coOwned));

        // The label pattern matches like the list's selection: "Exp_nses" takes "Expenses" (_
        // stands for one character) but not "Expenses 2".
        NtfxFilterer expenses = new NtfxFilterer(6, "'T-%'", "Exp_nses", "", fx.session);
        assertTrue(passes(expenses, wi(CREATE, 3, "bob", 3)));
        WINotificationData other = wi(CREATE, 4, "bob", 3);
        other.processDefinitionLabel = "Expenses 2";
        assertFalse(passes(expenses, other));
    }

    @Test
    public void planListsSeeOnlyThePlansTheyShow() throws Exception {
        NtfxFilterer allPlans = new NtfxFilterer(8, fx.session);
        // The owner name is compared without regard to case.
        assertTrue(passes(allPlans, pd(CREATE, 1, "ALICE", 0)));      // her own draft
        assertFalse(passes(allPlans, pd(CREATE, 2, "bob", 0)));       // another user's draft
        assertTrue(passes(allPlans, pd(MODIFY, 2, "bob", 3)));        // obsoleted: the list drops it
        assertFalse(passes(allPlans, pd(MODIFY, 3, "alice", 2)));     // private copies are never listed

        NtfxFilterer inactive = new NtfxFilterer(17, fx.session);
        assertTrue(passes(inactive, pd(MODIFY, 4, "alice", 1)));      // published: the list drops it
        assertTrue(passes(inactive, pd(CREATE, 5, "alice", 3)));
        assertFalse(passes(inactive, pd(CREATE, 6, "alice", 0)));
    }

    @Test
    public void aNotificationReceivedBeforeTheFiltererExistedIsDropped() throws Exception {
        NtfxFilterer all = new NtfxFilterer(0, fx.session);
        NotificationData old = pi(CREATE, 1, 7);
        BlockingQueue<NtfxEvent> got = new LinkedBlockingQueue<>();
        all.addNtfxListener(got::add);
        // Received a minute before the filterer was created.
        old.receivedTime = System.currentTimeMillis() - 60000;
        all.forward(old);
        assertTrue(got.isEmpty());
    }

    @Test(timeout = 20000)
    public void sequenceNotificationsGoByTheIdOfTheirKindOfObject() throws Exception {
        BlockingQueue<Long> got = new LinkedBlockingQueue<>();
        // Records the plan id of each sequence notification it is given.
        NtfxFilterer instance7 = new NtfxFilterer() {
            public void forward(NotificationData nd) { got.add(((SQNotificationData) nd).procDefId); }
        };
        fx.session.registerSQListener(7, instance7);
        SQNotificationData ofPlan = new SQNotificationData();
        // Although its procInstId is 7, listener 7 must not get it.
        ofPlan.objectType = 1;   // a plan: goes by its plan id 99
        ofPlan.procDefId = 99;
        ofPlan.procInstId = 7;
        fx.sqntfxQ.append(ofPlan);
        SQNotificationData ofInstance = new SQNotificationData();
        ofInstance.objectType = 2;
        ofInstance.procDefId = 98;
        ofInstance.procInstId = 7;
        fx.sqntfxQ.append(ofInstance);
        assertEquals(98L, (long) next(got));
        // The plan's notification was not delivered to the listener for 7.
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 30000)
    public void theJmsAdapterQueuesEachMessageWithItsReceiveTime() throws Exception {
        // An in-JVM, non-persistent broker with no JMX.
        String url = "vm://ntfxtest?broker.persistent=false&broker.useJmx=false";
        Properties props = new Properties();
        props.setProperty("JmsNamingProvider", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        props.setProperty("JmsNamingProviderURL", url);
        props.setProperty("JmsFactory", "TopicConnectionFactory");
        Queue queue = new Queue();
        // The adapter subscribes on creation. It must exist before publishing, since a plain topic
        // subscriber misses earlier messages.
        JmsNtfxAdapterEE adapter = new JmsNtfxAdapterEE(props, "iflowNotification", queue);
        Connection publisher = new ActiveMQConnectionFactory(url).createConnection();
        try {
            Session s = publisher.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Vector batch = new Vector();
            NotificationInfo ni = new NotificationInfo();
            ni.data = wi(CREATE, 5, "alice", 3);
            batch.addElement(ni);
            long before = System.currentTimeMillis();
            s.createProducer(s.createTopic("iflowNotification")).send(s.createObjectMessage(batch));
            // Blocks until the message arrives. Element 0 is the receive time, followed by the
            // message's NotificationInfo entries.
            Vector got = (Vector) queue.remove();
            assertTrue(((Long) got.elementAt(0)) >= before);
            assertEquals(5, ((WINotificationData) ((NotificationInfo) got.elementAt(1)).data).workItemId);
        } finally {
            publisher.close();
            adapter.closeConnection();
        }
        // An unknown connection factory name makes the constructor fail with 11004.
        props.setProperty("JmsFactory", "NoSuchFactory");
        try {
            new JmsNtfxAdapterEE(props, "iflowNotification", queue);
            fail();
        } catch (WFInternalException expected) {
            assertEquals(11004, expected.getErrorCode());
        }
    }
}
