package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.model.util.ModelException;

import org.junit.Test;

/** Client sessions signing in to the test server over ejbd, and out. */
public class WFSessionClientTest {

    @Test
    public void aUserAndAnAdminLogInAndOutAndInAgain() throws Exception {
        WFSessionImpl alice = ClientFixture.logIn("alice");
        WFAdminSessionImpl admin = ClientFixture.adminLogIn();
        assertEquals("alice", alice.getUserName());
        assertFalse(alice.isAdmin());
        assertTrue(admin.isAdmin());
        // Each login gets its own client id.
        assertTrue(alice.getClientId() != admin.getClientId());

        alice.logOut();
        admin.logOut();
        // After logOut, a call must fail with ModelException instead of reaching the server.
        try {
            alice.isAdmin();
            fail("a logged-out session reached the server");
        } catch (ModelException expected) {
        }

        // Logging in again after a logOut must work, and opening a list shows that the new session
        // is usable.
        WFSessionImpl again = ClientFixture.logIn("alice");
        WFObjectListImpl plans = new WFObjectListImpl(again);
        plans.openList(8);
        again.logOut();
    }

    @Test
    public void aWrongPasswordOrANonAdminIsRefused() throws Exception {
        WFSessionImpl session = new WFSessionImpl();
        session.initForApplication(new String[0], TestServer.clientSettings());
        try {
            // "bob" is not alice's password here.
            session.logIn("iflow", "alice", "bob");
            fail("signed in with a wrong password");
        } catch (ModelException expected) {
        }
        WFAdminSessionImpl admin = new WFAdminSessionImpl();
        admin.initForApplication(new String[0], TestServer.clientSettings());
        try {
            // alice's own password is used, so the refusal can only come from her not being an
            // admin.
            admin.logIn("iflow", "alice", "alice");
            fail("a user who is no admin signed in as admin");
        } catch (ModelException expected) {
        }
    }
}
