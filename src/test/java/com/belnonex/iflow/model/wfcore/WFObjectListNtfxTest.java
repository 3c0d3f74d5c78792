package com.belnonex.iflow.model.wfcore;

import static com.belnonex.iflow.model.wfcore.NtfxFixture.pi;
import static com.belnonex.iflow.model.wfcore.NtfxFixture.wi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.IteratorElement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WFObjectListNtfxTest {

    /**
     * Event kinds handed to the fixture's pi and wi builders as the first argument.
     */
    private static final int CREATE = 0, DELETE = 1, STATE_CHANGE = 5;

    private NtfxFixture fx;
    /**
     * Listener calls are collected in a blocking queue, so expect() can wait for ones that arrive
     * after send() returns and still check their order.
     */
    private final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    private final WFObjectListListener listener = new WFObjectListListener() {
        public void objectAdded(Object o) { told.add("added " + id(o)); }
        public void objectRemoved(Object o) { told.add("removed " + id(o)); }
        public void objectModified(Object o) { told.add("modified " + id(o)); }
    };

    /**
     * Anything that is not a WorkItem is cast to ProcessInstance, so another kind of object makes
     * the listener throw ClassCastException.
     */
    private static long id(Object o) {
        return o instanceof WorkItem ? ((WorkItem) o).getId() : ((ProcessInstance) o).getId();
    }

    /** An empty list of the given filter, kept up to date by the notifications. */
    private WFObjectListImpl openEmptyList(int filter) throws Exception {
        // With these canned answers the initial open returns no rows, so every object in the list
        // comes from notifications.
        fx.answers.put("openListCompositeFilter", new ElementIteratorProxy(1, fx.userAgent));
        fx.answers.put("eiGetNextN", new IteratorElement[0]);
        fx.answers.put("closeList", null);
        WFObjectListImpl list = new WFObjectListImpl(fx.session);
        list.openListWithNotification(filter, listener);
        return list;
    }

    private void expect(String... calls) throws InterruptedException {
        for (String call : calls) {
            // Waits up to 5 seconds for each call. A missing notification fails with its name
            // instead of running into the test timeout.
            String got = told.poll(5, TimeUnit.SECONDS);
            if (got == null)
                fail("not told: " + call);
            assertEquals(call, got);
        }
    }

    @Before
    public void setUp() {
        fx = new NtfxFixture("alice");
    }

    @After
    public void tearDown() {
        fx.close();
    }

    @Test(timeout = 20000)
    public void aListFollowsAddRemoveAndUpdateNotifications() throws Exception {
        WFObjectListImpl list = openEmptyList(0);
        // The state change of 5 to 12 is reported as modified. Deleting 6 removes it, which leaves
        // only 5 in the list.
        fx.send(pi(CREATE, 5, 7), pi(CREATE, 6, 7), pi(STATE_CHANGE, 5, 12), pi(DELETE, 6, 7));
        expect("added 5", "added 6", "modified 5", "removed 6");

        Object[] all = list.getAllObjects();
        assertEquals(1, all.length);
        assertSame(list.getObject(5), all[0]);
        assertEquals(12, ((ProcessInstance) all[0]).getState());
        assertNull(list.getObject(6));
    }

    @Test(timeout = 20000)
    public void aStateChangeMovesAWorkItemInAndOutOfMyActiveWorkItems() throws Exception {
        WFObjectListImpl list = openEmptyList(11);
        // Item 7 is bob's, so it never enters alice's list. The second change of 5, to state 8,
        // takes it out again.
        fx.send(wi(STATE_CHANGE, 5, "alice", 3), wi(STATE_CHANGE, 7, "bob", 3),
                wi(STATE_CHANGE, 6, "alice", 3), wi(STATE_CHANGE, 5, "alice", 8));
        expect("added 5", "added 6", "removed 5");
        Object[] all = list.getAllObjects();
        assertEquals(1, all.length);
        assertEquals(6, ((WorkItem) all[0]).getId());
    }
}
