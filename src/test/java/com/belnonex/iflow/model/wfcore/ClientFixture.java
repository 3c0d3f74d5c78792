package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;

import java.util.concurrent.Callable;

/**
 * Client sessions on the test server, signed in with the client settings pointed at its ports
 * (every password is the user name), and plans made through the client model API.
 */
final class ClientFixture {

    /** How long the server may take to move an instance on. */
    static final long WAIT_MILLIS = 20000;

    private ClientFixture() {
    }

    static WFSessionImpl logIn(String user) throws Exception {
        WFSessionImpl session = new WFSessionImpl();
        // There are no command-line arguments; the client settings point the session at the test
        // server's ports.
        session.initForApplication(new String[0], TestServer.clientSettings());
        // The password is the user name.
        session.logIn("iflow", user, user);
        return session;
    }

    static WFAdminSessionImpl adminLogIn() throws Exception {
        WFAdminSessionImpl session = new WFAdminSessionImpl();
        session.initForApplication(new String[0], TestServer.clientSettings());
        session.logIn("iflow", "admin", "admin");
        return session;
    }

    /**
     * A draft plan of the session's user, saved as the designer saves a new one: Start -> Review
     * (the Clerks, choice "done") -> Exit, with the data item amount (a string, "0").
     */
    static long newPlan(WFSessionImpl session, String label) throws Exception {
        ProcessDefinitionProxy plan = ProcessDefinitionProxy.makeBrandNew();
        ProcessDefinitionStruct pds = plan.getAllDetails(null);
        // The nanoTime suffix gives every call a new label, so plans made on one server never
        // share one.
        pds.label = label + System.nanoTime();
        pds.title = label;
        // Nodes and arrows start empty and are added through the proxy below.
        pds.activityDefinitions = new ActivityDefinitionStruct[0];
        pds.arrowDefinitions = new ArrowDefinitionStruct[0];
        pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        pds.triggerDefinitions = new TriggerDefinitionStruct[0];
        pds.customFields = new NameValueStruct[0];
        // Data type 1 with the default "0".
        pds.dataset = dataSet(new DataSetDefinitionElementStruct("amount", 1, "0"));
        plan.setWFSession(session);
        // The plan is put into edit before anything is added to it.
        plan.edit(null);
        // Each add returns the new definition id, which the arrows below refer to.
        long start = plan.addActivityDefinition(node(0, "Start", null), null);
        long review = plan.addActivityDefinition(node(2, "Review", "Clerks"), null);
        long exit = plan.addActivityDefinition(node(1, "Exit", null), null);
        plan.addArrowDefinition(arrow(start, review, "go"), null);
        plan.addArrowDefinition(arrow(review, exit, "done"), null);
        // The id is read from what saveBrandNew returns.
        return plan.saveBrandNew().getAllDetails(null).processDefinitionId;
    }

    /** Waits until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The condition is always checked at least once, then every 100 ms. The test fails at the
        // first false check after WAIT_MILLIS.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("not " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Type ids as used in these plans: 0 Start, 2 work node for the role, 1 Exit. The role is null
     * for nodes that no one works.
     */
    static ActivityDefinitionStruct node(int type, String label, String role) {
        ActivityDefinitionStruct a = new ActivityDefinitionStruct();
        a.activityTypeId = type;
        a.label = label;
        a.role = role;
        a.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        a.triggerDefinitions = new TriggerDefinitionStruct[0];
        a.dataset = dataSet();
        return a;
    }

    /**
     * No arrow id is set here; only the ends and the label are given.
     */
    static ArrowDefinitionStruct arrow(long from, long to, String label) {
        ArrowDefinitionStruct a = new ArrowDefinitionStruct();
        a.srcActivityDefinitionId = from;
        a.targetActivityDefinitionId = to;
        a.label = label;
        return a;
    }

    static DataSetDefinitionStruct dataSet(DataSetDefinitionElementStruct... elements) {
        DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
        ds.elements = elements;
        return ds;
    }
}
