package com.belnonex.iflow.apps.example;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstantiatorImpl;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.wfcore.WorkItemImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;

import java.io.PrintStream;

/**
 * An example of the client API. It signs in to the workflow server that iFlowClient.properties
 * names, lists the plans the user sees, starts an instance of the plan of the given name, works
 * the user's work items of that instance to its end (accepting each and taking its first choice)
 * and signs out, printing what it does. When the user sees no plan of that name, it first makes
 * one: Start -> Work (for the user) -> Exit.
 * <p>
 * Arguments: user password [plan name, default ExamplePlan]
 */
public class ClientExample {

    /** Instance states: closed, aborted, error. */
    private static final int CLOSED = 8, ABORTED = 11, ERROR = 10;
    /** How long to wait for a work item of the user before leaving the instance to the others. */
    private static final long PATIENCE_MILLIS = 30000;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ClientExample user password [plan name]");
            System.exit(2);
        }
        WFSessionImpl session = new WFSessionImpl();
        session.initForApplication();
        // With no third argument, the plan name is ExamplePlan.
        run(session, args[0], args[1], args.length > 2 ? args[2] : "ExamplePlan", System.out);
        // the notification subscribers keep threads of their own
        System.exit(0);
    }

    /** Runs the example on a session set up with initForApplication. */
    public static void run(WFSessionImpl session, String user, String password, String planName, PrintStream out)
            throws Exception {
        // The host name passed to logIn is always "iflow"; the connection itself comes from
        // initForApplication.
        session.logIn("iflow", user, password);
        out.println("Signed in as " + user + " (client " + session.getClientId() + ")");
        // The session is logged out even when listing, making or working the plan fails.
        try {
            long planId = -1;
            WFObjectListImpl plans = new WFObjectListImpl(session);
            plans.openList(8);
            Object[] all = plans.getAllObjects();
            out.println("Plans: " + all.length);
            for (int i = 0; i < all.length; i++) {
                Plan plan = (Plan) all[i];
                out.println("  " + plan.getId() + " " + plan.getName() + " (state " + plan.getState() + ")");
                // Names are compared exactly; when several plans share the name, the last one
                // listed is used. The id stays -1 when none matches.
                if (plan.getName().equals(planName))
                    planId = plan.getId();
            }
            plans.closeList();
            if (planId == -1) {
                planId = makePlan(session, planName, user);
                out.println("Made the plan " + planName + ": " + planId);
            }

            ProcessInstance pi = new ProcessInstantiatorImpl(planId, session).startNewProcess();
            out.println("Started instance " + pi.getId() + " of " + planName);
            work(session, pi.getId(), out);
        } finally {
            session.logOut();
            out.println("Signed out");
        }
    }

    /** Works the user's work items of the instance until it ends or waits for others only. */
    private static void work(WFSessionImpl session, long piId, PrintStream out) throws Exception {
        // The wait for a work item is measured from the last item worked, not from the start: up
        // to 30 s of idle time.
        long idleSince = System.currentTimeMillis();
        while (true) {
            int state = WFObjectFactory.getProcessInstance(piId, session).getState();
            if (state == CLOSED || state == ABORTED || state == ERROR) {
                out.println("Instance " + piId + " ended in state " + state);
                return;
            }
            WFObjectListImpl items = new WFObjectListImpl(session);
            // The id is given as a quoted literal. An instance id of 42 filters on '42'.
            items.addFilter(5, "=", "'" + piId + "'");
            items.openBatchedList(11);
            // Only the first item of a batch is worked per pass; the rest are found again on later
            // passes.
            Object[] batch = items.getNextBatch(10);
            items.closeList();
            if (batch == null || batch.length == 0) {
                if (System.currentTimeMillis() - idleSince > PATIENCE_MILLIS) {
                    out.println("Instance " + piId + " waits for the work of other users");
                    return;
                }
                // Polls every 200 ms, about 150 times in the 30 s.
                Thread.sleep(200);
                continue;
            }
            WorkItemImpl item = (WorkItemImpl) batch[0];
            // The item is accepted before its choice is made.
            ProcessInstanceProxy.getProcessInstanceHelper(session.getUserAgent(), piId, session.getContext())
                .acceptWorkItem(item.getId());
            String[] choices = item.getChoices();
            out.println("Work item " + item.getId() + ": accepted, choosing " + choices[0]);
            item.makeChoice(choices[0]);
            // the server moves the instance on by itself
            waitUntilGone(session, piId, item.getId());
            idleSince = System.currentTimeMillis();
        }
    }

    private static void waitUntilGone(WFSessionImpl session, long piId, long workItemId) throws Exception {
        // Gives up quietly after 30 s; the next pass may then find the same item again.
        for (long end = System.currentTimeMillis() + PATIENCE_MILLIS; System.currentTimeMillis() < end;) {
            WFObjectListImpl items = new WFObjectListImpl(session);
            items.addFilter(14, "=", "'" + workItemId + "'");
            items.openBatchedList(7);
            Object[] batch = items.getNextBatch(1);
            items.closeList();
            if (batch == null || batch.length == 0)
                return;
            Thread.sleep(200);
        }
    }

    /** Saves a draft plan of the user: Start -> Work (the user, choice "done") -> Exit. */
    private static long makePlan(WFSessionImpl session, String name, String user) throws Exception {
        ProcessDefinitionProxy plan = ProcessDefinitionProxy.makeBrandNew();
        ProcessDefinitionStruct pds = plan.getAllDetails(null);
        pds.label = name;
        pds.title = name;
        pds.description = "Made by ClientExample";
        pds.activityDefinitions = new ActivityDefinitionStruct[0];
        pds.arrowDefinitions = new ArrowDefinitionStruct[0];
        pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        pds.triggerDefinitions = new TriggerDefinitionStruct[0];
        pds.customFields = new NameValueStruct[0];
        // The plan and every activity get a data set with no elements rather than none.
        pds.dataset = dataSet();
        plan.setWFSession(session);
        plan.edit(null);
        // The arrows are added after the activities, since they refer to the ids these calls
        // return.
        long start = plan.addActivityDefinition(node(0, "Start", null), null);
        long work = plan.addActivityDefinition(node(2, "Work", user), null);
        long exit = plan.addActivityDefinition(node(1, "Exit", null), null);
        plan.addArrowDefinition(arrow(start, work, "go"), null);
        plan.addArrowDefinition(arrow(work, exit, "done"), null);
        // The id is read from the saved template; the unsaved proxy has no server id.
        return plan.saveBrandNew().getAllDetails(null).processDefinitionId;
    }

    private static ActivityDefinitionStruct node(int type, String label, String role) {
        ActivityDefinitionStruct a = new ActivityDefinitionStruct();
        a.activityTypeId = type;
        a.label = label;
        a.role = role;
        a.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        a.triggerDefinitions = new TriggerDefinitionStruct[0];
        a.dataset = dataSet();
        return a;
    }

    private static ArrowDefinitionStruct arrow(long from, long to, String label) {
        ArrowDefinitionStruct a = new ArrowDefinitionStruct();
        a.srcActivityDefinitionId = from;
        a.targetActivityDefinitionId = to;
        a.label = label;
        return a;
    }

    private static DataSetDefinitionStruct dataSet() {
        DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
        ds.elements = new DataSetDefinitionElementStruct[0];
        return ds;
    }
}
