package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;

/**
 * Client sessions on the test server (ClientFixture's), and the plan Start -> Work -> Exit made and
 * started through the client model.
 */
final class ClientSessions {

  /**
   * The same 20000 ms as ClientFixture.WAIT_MILLIS.
   */
  static final long WAIT = 20000;

  private ClientSessions() {
  }

  /** A session of the user (password = user name); admin gets an admin session. */
  static WFSessionImpl login(String user) throws Exception {
    // Only the exact name "admin" gets a WFAdminSessionImpl.
    return user.equals("admin") ? ClientFixture.adminLogIn() : ClientFixture.logIn(user);
  }

  /** A plan Start -> Work (for the role) -> Exit, with the data item amount = 5, made by the session. */
  static long plan(WFSessionImpl s, String label, String role) throws Exception {
    return plan(s, label, role, false);
  }

  /** With parallel, an AND node gives Other (for the role too) beside Work, and another AND node waits for both. */
  static long plan(WFSessionImpl s, String label, String role, boolean parallel) throws Exception {
    ProcessDefinitionProxy plan = ProcessDefinitionProxy.makeBrandNew();
    ProcessDefinitionStruct pds = plan.getAllDetails(null);
    // The suffix keeps at most 8 digits, e.g. "Order" plus 12345678. Two labels repeat only if
    // their nanoTime differs by a multiple of 100000000.
    pds.label = label + System.nanoTime() % 100000000;
    pds.activityDefinitions = new ActivityDefinitionStruct[0];
    pds.arrowDefinitions = new ArrowDefinitionStruct[0];
    pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
    pds.triggerDefinitions = new TriggerDefinitionStruct[0];
    pds.customFields = new NameValueStruct[0];
    // Data type 2 with the default "5".
    pds.dataset = ClientFixture.dataSet(new DataSetDefinitionElementStruct("amount", 2, "5"));
    plan.setWFSession(s);
    plan.edit(null);
    long start = plan.addActivityDefinition(ClientFixture.node(0, "Start", null), null);
    long work = plan.addActivityDefinition(ClientFixture.node(2, "Work", role), null);
    long exit = plan.addActivityDefinition(ClientFixture.node(1, "Exit", null), null);
    if (parallel) {
      // Split and Join both use type 4.
      long split = plan.addActivityDefinition(ClientFixture.node(4, "Split", null), null);
      long other = plan.addActivityDefinition(ClientFixture.node(2, "Other", role), null);
      long join = plan.addActivityDefinition(ClientFixture.node(4, "Join", null), null);
      plan.addArrowDefinition(ClientFixture.arrow(start, split, "go"), null);
      plan.addArrowDefinition(ClientFixture.arrow(split, work, "work"), null);
      plan.addArrowDefinition(ClientFixture.arrow(split, other, "other"), null);
      plan.addArrowDefinition(ClientFixture.arrow(work, join, "done"), null);
      // Both Work and Other lead into Join, so Exit is reached only after both are done.
      plan.addArrowDefinition(ClientFixture.arrow(other, join, "also done"), null);
      plan.addArrowDefinition(ClientFixture.arrow(join, exit, "end"), null);
    } else {
      plan.addArrowDefinition(ClientFixture.arrow(start, work, "go"), null);
      plan.addArrowDefinition(ClientFixture.arrow(work, exit, "done"), null);
    }
    return plan.saveBrandNew().getAllDetails(null).processDefinitionId;
  }

  /** A started instance of the plan, once its Work is running. */
  static ProcessInstanceProxy started(WFSessionImpl s, long planId) throws Exception {
    ProcessInstanceProxy pi = ProcessDefinitionProxy.getProxy(planId, s.getUserAgent(), s.getContext())
        .createProcess(null);
    pi.start();
    // State 3 is what this waits for as Work running.
    waitFor(s, pi.getAllDetails().processInstanceId, "Work", 3);
    return pi;
  }

  /** Waits until the activity of the instance (read from the server) is in the state. */
  static ActivityInstanceStruct waitFor(WFSessionImpl s, long piId, String label, int state) throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    while (true) {
      // The whole instance is read fresh from the server on every round.
      ActivityInstanceStruct ai = activity(s.getUserAgent().piGetAllDetails(piId, s.getContext()), label);
      if (ai.getState() == state) return ai;
      // The state is tested before the deadline, so a state reached just at the deadline still
      // returns. Otherwise it fails naming the last state seen.
      assertTrue(label + " stays in state " + ai.getState(), System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /** The id of the user's work item of the activity instance, once it is there. */
  static long workItem(WFSessionImpl s, long activityInstanceId, String user) throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    while (true) {
      try {
        // Any exception counts as "not there yet" until the deadline, and the exception itself is
        // not reported.
        return s.getWorkItem(activityInstanceId, user).workItem.workItemId;
      } catch (Exception e) {
        assertTrue(user + " has no work item", System.currentTimeMillis() < end);
        Thread.sleep(100);
      }
    }
  }

  static ActivityInstanceStruct activity(ProcessInstanceStruct pis, String label) {
    for (ActivityInstanceStruct a : pis.activities) {
      // The first activity with the label is returned, so labels must be unique within the
      // instance.
      if (label.equals(a.getActivityLabel())) return a;
    }
    throw new AssertionError("no activity " + label);
  }
}
