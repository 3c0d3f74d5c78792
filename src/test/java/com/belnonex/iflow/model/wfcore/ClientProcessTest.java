package com.belnonex.iflow.model.wfcore;

import static com.belnonex.iflow.model.wfcore.ClientFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.model.event.ProcessInstanceEvent;
import com.belnonex.iflow.model.event.ProcessInstanceListener;
import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instances of a published plan (Start -> Review by the Clerks alice and bob -> Exit) worked
 * through the client model API from client sessions on the test server.
 */
public class ClientProcessTest {

    /**
     * The sessions and the one plan are shared by all tests, and each test starts instances of its
     * own.
     */
    private static WFSessionImpl alice, bob, carol;
    private static WFAdminSessionImpl admin;
    private static long planId;

    @BeforeClass
    public static void logIn() throws Exception {
        alice = ClientFixture.logIn("alice");
        bob = ClientFixture.logIn("bob");
        carol = ClientFixture.logIn("carol");
        admin = ClientFixture.adminLogIn();
        // Alice makes the plan, and it is published through the admin session before any test
        // starts an instance.
        planId = ClientFixture.newPlan(alice, "Order");
        admin.publishPlan(planId);
    }

    @AfterClass
    public static void logOut() throws Exception {
        alice.logOut();
        bob.logOut();
        carol.logOut();
        admin.logOut();
    }

    @Test
    public void startsWithDataThatIsReadAndSet() throws Exception {
        ProcessInstantiatorImpl instantiator = new ProcessInstantiatorImpl(planId, alice);
        Properties data = new Properties();
        data.setProperty("amount", "42");
        instantiator.setDataItemValues(data);
        // The data is given to the instantiator before the start and is read back from the new
        // instance.
        ProcessInstanceImpl pi = (ProcessInstanceImpl) instantiator.startNewProcess();
        assertEquals("42", pi.getDataItemValue("amount"));
        // Bob's work item appearing shows the instance has reached Review.
        waitForWorkItem(bob, 11, pi);

        // The model sets data in an enactment edit of the instance (ProcessInstanceImpl.startEdit);
        // here the connector sets it on the server directly.
        UserAgentProxyImpl connector = (UserAgentProxyImpl) bob.getUserAgent();
        NameValueStruct amount = new NameValueStruct("amount", "43", 1);
        connector.piSetProcessDataSetElements(pi.getId(), new NameValueStruct[] {amount}, bob.getContext());
        assertEquals("43", connector.piGetProcessDataSetElements(pi.getId(), new String[] {"amount"},
            bob.getContext())[0].ve.value);
        // The instance is aborted so it does not stay open among the Clerks' work items.
        pi.abort();
    }

    @Test
    public void workItemsAreDeclinedAcceptedReassignedAndCompleted() throws Exception {
        ProcessInstanceImpl pi = start();
        // Alice started the instance, so it shows in her list 4 while Bob's list 4 lacks it.
        waitUntil("listed as running", () -> ids(alice, 4).contains(pi.getId()));
        assertFalse(ids(bob, 4).contains(pi.getId()));
        long bobs = waitForWorkItem(bob, 11, pi);
        long alices = waitForWorkItem(alice, 11, pi);
        // Each Clerk gets a work item of their own, and the admin's list 6 holds both.
        assertTrue(ids(admin, 6).containsAll(java.util.Arrays.asList(bobs, alices)));

        // Bob declines through an instance model opened in his own session, because pi belongs to
        // Alice's.
        new ProcessInstanceImpl(pi.getId(), bob).declineWorkItem(bobs);
        waitUntil("declined", () -> ids(bob, 12).contains(bobs));
        pi.acceptWorkItem(alices);
        waitUntil("accepted", () -> ids(alice, 10).contains(alices));

        // Reassignment goes by the node instance of Alice's item. Her item then leaves her list 7
        // and Carol gets a new one.
        pi.reassignWorkItemTo(workItem(alice, 7, alices).getNodeInstanceId(), new String[] {"carol"});
        long carols = waitForWorkItem(carol, 11, pi);
        assertFalse(ids(alice, 7).contains(alices));
        WFObjectListImpl byPlan = new WFObjectListImpl(carol);
        // This filters by the plan's label. Only this test gives Carol work, so her first item
        // there is the one just reassigned.
        byPlan.openList(11, null, labelOf(planId), null);
        assertEquals(carols, ((WorkItem) byPlan.getAllObjects()[0]).getId());
        // an apostrophe in the name is part of the name looked for
        WFObjectListImpl byName = new WFObjectListImpl(carol);
        byName.openList(11, null, "O'Neil", null);
        assertEquals(0, byName.getAllObjects().length);

        WorkItemImpl item = workItem(carol, 11, carols);
        // Review has the single outgoing arrow "done", so that is the only choice.
        assertEquals("[done]", java.util.Arrays.toString(item.getChoices()));
        item.makeChoice("done");
        waitUntil("closed", () -> new ProcessInstanceImpl(pi.getId(), alice).getState() == 8);
        // a completed work item is listed under an id of its own
        for (WFSessionImpl session : new WFSessionImpl[] {carol, admin}) {
            boolean completed = false;
            // Carol's list 13 and the admin's list 22 are matched by node instance id, because the
            // completed item has an id of its own.
            for (Object o : list(session, session == carol ? 13 : 22))
                completed |= ((WorkItem) o).getNodeInstanceId() == item.getNodeInstanceId();
            assertTrue(completed);
        }
        assertTrue(ids(alice, 5).contains(pi.getId()));
        assertTrue(ids(admin, 2).contains(pi.getId()));
    }

    @Test
    public void suspendsResumesMarksAsErrorAndAborts() throws Exception {
        ProcessInstanceImpl pi = start();
        long bobs = waitForWorkItem(bob, 11, pi);
        assertTrue(ids(admin, 0).contains(pi.getId()));
        assertFalse(ids(bob, 3).contains(pi.getId()));
        pi.suspend();
        waitUntil("suspended", () -> new ProcessInstanceImpl(pi.getId(), bob).getState() == 12);
        pi.resume();
        waitUntil("resumed", () -> new ProcessInstanceImpl(pi.getId(), bob).getState() == 7);
        assertTrue(ids(bob, 7).contains(bobs));
        // The error mark is set through the admin's user agent, after which the instance shows in
        // the admin's list 21.
        admin.getUserAgent().markProcessAsError(pi.getId(), "error", admin.getContext());
        assertTrue(ids(admin, 21).contains(pi.getId()));
        pi.abort();
        waitUntil("aborted", () -> new ProcessInstanceImpl(pi.getId(), bob).getState() == 11);
        assertFalse(ids(alice, 1).contains(pi.getId()));
    }

    /**
     * take() in awaitEvent has no deadline of its own, so this timeout bounds the test.
     */
    @Test(timeout = 60000)
    public void aListAndAnInstanceListenerFollowTheInstance() throws Exception {
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        WFObjectListListener listener = new WFObjectListListener() {
            public void objectAdded(Object o) { told.add("added " + ((WorkItem) o).getId()); }
            public void objectRemoved(Object o) { told.add("removed " + ((WorkItem) o).getId()); }
            public void objectModified(Object o) { told.add("modified " + ((WorkItem) o).getId()); }
        };
        WFObjectListImpl list = new WFObjectListImpl(bob);
        // The list is opened before the start so the "added" event of the new item cannot be
        // missed.
        list.openListWithNotification(11, listener);
        ProcessInstanceImpl pi = start();
        pi.addProcessInstanceListener(new ProcessInstanceListener() {
            public void processInstanceChanged(ProcessInstanceEvent e) {
                // Only events with id 2019 record the instance state; all others are ignored.
                if (e.getId() == 2019)
                    told.add("instance " + ((ProcessInstance) e.getSource()).getState());
            }
        });
        long wiId = waitForWorkItem(bob, 11, pi);
        awaitEvent(told, "added " + wiId);
        assertEquals(wiId, ((WorkItem) list.getObject(wiId)).getId());

        workItem(bob, 11, wiId).makeChoice("done");
        awaitEvent(told, "removed " + wiId);
        // State 8 is the state the previous test waits for as "closed".
        awaitEvent(told, "instance 8");
        list.closeListWithNotification(listener);
    }

    /** Takes the events told until this one; the events of other tests' instances are skipped. */
    private static void awaitEvent(BlockingQueue<String> told, String event) throws InterruptedException {
        // take() blocks. Every event before the awaited one is dropped, so events must be awaited
        // in the order they arrive, or a later wait never ends.
        for (String e = told.take(); !e.equals(event); e = told.take())
            ;
    }

    private static ProcessInstanceImpl start() throws Exception {
        return (ProcessInstanceImpl) new ProcessInstantiatorImpl(planId, alice).startNewProcess();
    }

    private static String labelOf(long id) throws Exception {
        return ProcessDefinitionProxy.getProxy(id, alice.getUserAgent(), alice.getContext()).getAllDetails(null).label;
    }

    /** The ids of the plans, instances or work items of the session's list of the filter. */
    private static Set<Long> ids(WFSessionImpl session, int filter) throws Exception {
        WFObjectListImpl list = new WFObjectListImpl(session);
        list.openList(filter);
        Set<Long> ids = new TreeSet<>();
        for (Object o : list.getAllObjects()) {
            // Anything that is neither a Plan nor a ProcessInstance is cast to WorkItem.
            ids.add(o instanceof Plan ? ((Plan) o).getId()
                : o instanceof ProcessInstance ? ((ProcessInstance) o).getId() : ((WorkItem) o).getId());
        }
        list.closeList();
        return ids;
    }

    /**
     * Unlike ids, this leaves the list open.
     */
    private static Object[] list(WFSessionImpl session, int filter) throws Exception {
        WFObjectListImpl list = new WFObjectListImpl(session);
        list.openList(filter);
        return list.getAllObjects();
    }

    private static WorkItemImpl workItem(WFSessionImpl session, int filter, long id) throws Exception {
        for (Object o : list(session, filter)) {
            if (((WorkItem) o).getId() == id)
                return (WorkItemImpl) o;
        }
        throw new AssertionError("no work item " + id + " in list " + filter + " of " + session.getUserName());
    }

    /**
     * Waits for the session's work item of the instance in the list of the filter, read as a
     * batched list with a filter on the instance.
     */
    private static long waitForWorkItem(WFSessionImpl session, int filter, ProcessInstance pi) throws Exception {
        // A one-element array lets the lambda store the id; -1 means nothing has been found yet.
        long[] found = {-1};
        waitUntil("a work item of " + session.getUserName(), () -> {
            WFObjectListImpl list = new WFObjectListImpl(session);
            // The instance id is passed as a quoted literal.
            list.addFilter(5, "=", "'" + pi.getId() + "'");
            list.openBatchedList(filter);
            // Only the first batch of at most 10 is read, and its first item is taken.
            Object[] batch = list.getNextBatch(10);
            list.closeList();
            if (batch != null && batch.length > 0)
                found[0] = ((WorkItem) batch[0]).getId();
            return found[0] != -1;
        });
        return found[0];
    }
}
