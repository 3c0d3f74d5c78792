package com.belnonex.iflow.model.wfcore;

import static com.belnonex.iflow.model.wfcore.ClientFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A plan made, edited under its lock and published through client sessions on the test server.
 * The lock is taken, committed and cancelled through the sessions' connector (the designer's
 * ProcessDefinitionProxy.edit checks the access permission first).
 */
public class PlanEditClientTest {

    /**
     * Sessions shared by every test in the class; they are logged in once and logged out once,
     * after the last test.
     */
    private static WFSessionImpl alice, bob;
    private static WFAdminSessionImpl admin;

    @BeforeClass
    public static void logIn() throws Exception {
        alice = ClientFixture.logIn("alice");
        bob = ClientFixture.logIn("bob");
        admin = ClientFixture.adminLogIn();
    }

    @AfterClass
    public static void logOut() throws Exception {
        alice.logOut();
        bob.logOut();
        admin.logOut();
    }

    @Test(timeout = 60000)
    public void aPlanIsCreatedEditedAndPublished() throws Exception {
        // Notifications arrive on another thread, so each one is queued and later polled with a
        // timeout; a missing notification then fails the assertion instead of hanging.
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        WFObjectListListener listener = new WFObjectListListener() {
            public void objectAdded(Object o) { told.add("added " + state(o)); }
            // A removal is reported by id and an addition or change by the plan's state, so "added
            // 1" asserts the state the published plan arrives with, not its id.
            public void objectRemoved(Object o) { told.add("removed " + ((Plan) o).getId()); }
            public void objectModified(Object o) { told.add("modified " + state(o)); }
        };
        WFObjectListImpl bobsPlans = new WFObjectListImpl(bob);
        // The list is opened before the plan exists, so the notification from the later publish
        // reaches this listener.
        bobsPlans.openListWithNotification(8, listener);

        long id = ClientFixture.newPlan(alice, "Edited");
        assertTrue(plans(alice, 9).contains(id));
        assertFalse("a draft is its owner's", plans(bob, 8).contains(id));

        ProcessDefinitionProxy bobsView = ProcessDefinitionProxy.getProxy(id, bob.getUserAgent(), bob.getContext());
        assertEquals("Edited", bobsView.getAllDetails(null).title);
        UserAgentProxy ua = alice.getUserAgent();
        ua.pdEdit(id, alice.getContext());
        // The lock shows as held to another client but not to its holder, so the two calls give
        // opposite answers for the same plan.
        assertTrue(bob.getUserAgent().pdIsLockedForEdit(id, bob.getContext()));
        assertFalse(ua.pdIsLockedForEdit(id, alice.getContext()));
        ProcessDefinitionStruct pds = ua.getProcessDefinitionStructFromServer(id, alice.getContext());
        pds.title = "Edited title";
        // A commit returns the stored struct with its sequence id one higher, e.g. 4 before the
        // commit gives 5.
        assertEquals(pds.sequenceId + 1, ua.pdCommit(id, pds, alice.getContext()).sequenceId);
        assertFalse(bob.getUserAgent().pdIsLockedForEdit(id, bob.getContext()));
        // the commit's sequence notification makes bob's cached plan stale
        waitUntil("seen by bob", () -> "Edited title".equals(bobsView.getAllDetails(null).title));

        // Lock and cancel at once: cancelling frees the lock and keeps the title committed above.
        ua.pdEdit(id, alice.getContext());
        ua.pdCancel(id, alice.getContext());
        assertFalse(bob.getUserAgent().pdIsLockedForEdit(id, bob.getContext()));
        assertEquals("Edited title", ua.getProcessDefinitionStructFromServer(id, alice.getContext()).title);

        admin.publishPlan(id);
        // Publishing puts the plan into bob's list, which did not hold it as a draft.
        assertEquals("added 1", told.poll(20, TimeUnit.SECONDS));
        assertTrue(plans(bob, 8).contains(id));
        // A published plan refuses the edit lock; fail throws an AssertionError, which this catch
        // does not take.
        try {
            ua.pdEdit(id, alice.getContext());
            fail("a published plan was locked for edit");
        } catch (ServerOperationFailed expected) {
        }
        admin.obsoletePlan(id);
        // Obsoleting takes the plan out of bob's list, while alice's list with filter 17 still
        // holds it.
        assertEquals("removed " + id, told.poll(20, TimeUnit.SECONDS));
        assertTrue(plans(alice, 17).contains(id));
        // Not reached when an assertion above fails, so the listener stays registered in that
        // case.
        bobsPlans.closeListWithNotification(listener);
    }

    @Test
    public void anotherClientCanNeitherEditNorCommitNorCancelALockedPlan() throws Exception {
        long id = ClientFixture.newPlan(alice, "Locked");
        alice.getUserAgent().pdEdit(id, alice.getContext());
        ProcessDefinitionStruct pds = bob.getUserAgent().getProcessDefinitionStructFromServer(id, bob.getContext());
        // Each of bob's three calls must throw; fail raises an AssertionError, which the catch
        // below lets through.
        for (int call = 0; call < 3; call++) {
            try {
                if (call == 0)
                    bob.getUserAgent().pdEdit(id, bob.getContext());
                else if (call == 1)
                    bob.getUserAgent().pdCommit(id, pds, bob.getContext());
                else
                    bob.getUserAgent().pdCancel(id, bob.getContext());
                fail("call " + call + " on a plan locked by another client");
            } catch (ServerOperationFailed expected) {
            }
        }
        // Releases alice's lock so the plan is not left locked.
        alice.getUserAgent().pdCancel(id, alice.getContext());
    }

    @Test
    public void logoutAndTheAdminReleaseALock() throws Exception {
        long id = ClientFixture.newPlan(alice, "Released");
        // A second session of the same user, so the lock below is held by one session of alice and
        // seen from another.
        WFSessionImpl alice2 = ClientFixture.logIn("alice");
        alice2.getUserAgent().pdEdit(id, alice2.getContext());
        assertTrue(alice.getUserAgent().pdIsLockedForEdit(id, alice.getContext()));
        // Logging out the holding session frees its lock.
        alice2.logOut();
        assertFalse(alice.getUserAgent().pdIsLockedForEdit(id, alice.getContext()));

        alice.getUserAgent().pdEdit(id, alice.getContext());
        ((UserAgentProxyImpl) admin.getUserAgent()).unlockProcessDefinition(id, admin.getContext());
        assertFalse(admin.getUserAgent().pdIsLockedForEdit(id, admin.getContext()));
    }

    private static int state(Object plan) {
        return ((Plan) plan).getState();
    }

    /**
     * Opens a fresh list with the given filter, collects the plan ids and closes it; the list is
     * not closed if reading it throws.
     */
    private static java.util.Set<Long> plans(WFSessionImpl session, int filter) throws Exception {
        WFObjectListImpl list = new WFObjectListImpl(session);
        list.openList(filter);
        java.util.Set<Long> ids = new java.util.TreeSet<>();
        for (Object o : list.getAllObjects())
            ids.add(((Plan) o).getId());
        list.closeList();
        return ids;
    }
}
