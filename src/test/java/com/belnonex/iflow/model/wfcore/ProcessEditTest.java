package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.ProcessMigrationResult;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.impl.common.NameValueSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Structural edits of running instances, their migration to another plan and multiple edits, through the client. */
public class ProcessEditTest {

  private static WFAdminSessionImpl admin;
  private static WFSessionImpl alice;
  private static WFSessionImpl bob;
  private static long planId;

  @BeforeClass
  public static void logIn() throws Exception {
    admin = (WFAdminSessionImpl) ClientSessions.login("admin");
    alice = ClientSessions.login("alice");
    bob = ClientSessions.login("bob");
    planId = ClientSessions.plan(alice, "Edit", "Clerks");
  }

  /** The edit holds the instance's lock until its commit, which stores what changed. */
  @Test
  public void anEditIsCommitted() throws Exception {
    // Every test starts its own instance, so no lock or edit carries over between tests.
    long id = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    ProcessInstanceImpl process = new ProcessInstanceImpl(id, alice);
    process.startStructuralEdit();
    assertTrue(proxy(bob, id).isLockedForEdit(null));
    process.setDescription("rush order");
    process.commitStructuralEdit();

    assertFalse(proxy(bob, id).isLockedForEdit(null));
    // What the commit stored is read by another client.
    assertEquals("rush order", bob.getUserAgent().piGetAllDetails(id, null).description);
  }

  /** The lock keeps other clients out until it is cancelled or its holder logs out, or an admin unlocks it. */
  @Test
  public void theLockIsReleasedByCancelLogoutAndAdmin() throws Exception {
    long id = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    // carol is logged out within the test, since her logout is one of the cases checked.
    WFSessionImpl carol = ClientSessions.login("carol");
    proxy(carol, id).edit();
    try {
      proxy(bob, id).edit();
      fail("bob edits the instance carol edits");
    } catch (ServerOperationFailed e) {
      // The code a second client gets while another holds the lock.
      assertEquals(10072, e.getErrorCode());
    }
    proxy(carol, id).cancel();
    assertFalse(proxy(bob, id).isLockedForEdit(null));
    // The lock is taken again so that carol's logout can be seen to free it.
    proxy(carol, id).edit();
    carol.logOut();
    assertFalse(proxy(bob, id).isLockedForEdit(null));
    // bob's lock is freed by the admin through the implementation class.
    proxy(bob, id).edit();
    ((UserAgentProxyImpl) admin.getUserAgent()).unlockProcessInstance(id, null);
    assertFalse(proxy(alice, id).isLockedForEdit(null));
  }

  /** An edit that leaves the instance's plan without its exit is refused, and the instance stays as it was. */
  @Test
  public void anEditMustLeaveAValidPlan() throws Exception {
    long id = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    ProcessInstanceImpl process = new ProcessInstanceImpl(id, alice);
    process.startStructuralEdit();
    // Removes the plan's Exit inside the edit.
    process.removeNodeInstance(node(process, "Exit").getNodeInstanceId());
    try {
      process.commitStructuralEdit();
      fail("the plan without exit was stored");
    } catch (ModelException e) {
      assertTrue(e.toString(), e.toString().contains("exit"));
    }
    // The refused commit leaves all three activities in place and the lock free.
    assertEquals(3, bob.getUserAgent().piGetAllDetails(id, null).activities.length);
    assertFalse(proxy(bob, id).isLockedForEdit(null));
  }

  /** In an edit, an AND join that one branch has reached is reset: it closes and waits no more. */
  @Test
  public void aJoinIsResetInAnEdit() throws Exception {
    // This plan, made with the extra flag, has the Join node this test waits on.
    long id = ClientSessions.started(alice, ClientSessions.plan(alice, "Join", "Clerks", true))
        .getAllDetails().processInstanceId;
    long work = ClientSessions.waitFor(alice, id, "Work", 3).getActivityInstanceId();
    // Completing Work with the choice "done" brings one branch into Join.
    WFObjectFactory.getWorkItem(ClientSessions.workItem(alice, work, "alice"), alice).makeChoice("done");
    ClientSessions.waitFor(alice, id, "Join", 3);

    ProcessInstanceImpl process = new ProcessInstanceImpl(id, alice);
    process.startStructuralEdit();
    process.resetNodeInstance(node(process, "Join"));
    process.commitStructuralEdit();
    // After the reset, Join is waited for with 5 where it was waited for with 3 before.
    ClientSessions.waitFor(alice, id, "Join", 5);
  }

  /** An instance moves to another plan whose activities match its own by name; the running one keeps running. */
  @Test
  public void anInstanceMigratesToAnotherPlan() throws Exception {
    long id = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    long target = ClientSessions.plan(alice, "Target", "Clerks");
    // Activities are matched by name between the two plans.
    ProcessMigrationResult result = admin.migrateProcess(new long[] {id}, target, false);
    assertTrue(result.getSucceeded()[0]);
    assertEquals(target, result.getInstances()[0].processDefinitionId);

    ProcessInstanceStruct pis = bob.getUserAgent().piGetAllDetails(id, null);
    assertEquals(target, pis.processDefinitionId);
    // Work keeps the 3 it had before the move.
    assertEquals(3, ClientSessions.activity(pis, "Work").getState());
    // The target plan's activity definitions still belong to the target.
    assertEquals(target, bob.getUserAgent().getProcessDefinitionStructFromServer(target, null)
        .activityDefinitions[0].processDefinitionId);
    assertFalse(proxy(bob, id).isLockedForEdit(null));
  }

  /**
   * The edit of one instance is replayed on others: they take its private plan, which is then a
   * draft; an instance another client edits fails, and is reported with its own data.
   */
  @Test
  public void oneEditIsReplayedOnOtherInstances() throws Exception {
    long first = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    long second = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    // bob locks this one, so replaying the edit on it fails.
    long locked = ClientSessions.started(alice, planId).getAllDetails().processInstanceId;
    proxy(bob, locked).edit();

    ProcessInstanceImpl process = new ProcessInstanceImpl(first, alice);
    process.startStructuralEdit();
    process.addDataItem("note", "STRING", "urgent");
    NodeInstance check = process.addNodeInstance("Check", 4);
    // The "done" arrow is removed and rebuilt so that Work leads to Check and Check to Exit.
    for (ArrowInstance a : process.getArrowInstances()) {
      if ("done".equals(a.getName())) process.removeArrowInstance(a.getArrowInstanceId());
    }
    process.addArrowInstance("done", node(process, "Work"), check);
    process.addArrowInstance("checked", check, node(process, "Exit"));
    ProcessInstanceStruct editing = proxy(alice, first).getAllDetails();
    // Relabels the "go" arrow to "begin"; the id is copied from the instance's "go" arrow, so the
    // arrow is modified in place, not added.
    ArrowDefinitionStruct go = ClientFixture.arrow(ClientSessions.activity(editing, "Start").getActivityDefinitionId(),
        ClientSessions.activity(editing, "Work").getActivityDefinitionId(), "begin");
    for (ArrowInstanceStruct a : editing.arrows) {
      if ("go".equals(a.label)) go.arrowDefinitionId = a.arrowDefinitionId;
    }
    proxy(alice, first).modifyArrow(go);
    // The results are indexed like this array: second at 0, locked at 1.
    ProcessMigrationResult result = process.commitMulipleEdit(new long[] {second, locked}, false);

    ProcessInstanceStruct edited = bob.getUserAgent().piGetAllDetails(first, null);
    ProcessInstanceStruct replayed = bob.getUserAgent().piGetAllDetails(second, null);
    // The edit moved the edited instance onto a new private plan, and the replay moved the second
    // onto the same one.
    assertNotEquals(planId, edited.processDefinitionId);
    assertEquals(edited.processDefinitionId, replayed.processDefinitionId);
    // The data item added in the edit is replayed with its value.
    assertEquals("urgent", NameValueSet.convertFromByteArray(replayed.dataSet.value).get("note").ve.value);
    assertTrue(labels(replayed).contains("begin"));
    assertFalse(labels(replayed).contains("go"));
    assertEquals(ProcessDefinitionStatesEnum.Draft.value(),
        bob.getUserAgent().getProcessDefinitionStructFromServer(edited.processDefinitionId, null).state);
    // The locked instance stays on the original plan.
    assertEquals(planId, bob.getUserAgent().piGetAllDetails(locked, null).processDefinitionId);
    assertTrue(result.isStructuremodified());
    assertFalse(result.getSucceeded()[1]);
    assertEquals(locked, result.getInstances()[1].processInstanceId);
    assertEquals(18315, result.getErrors()[1].getErrorCode());
    long work = ClientSessions.activity(replayed, "Work").getActivityInstanceId();
    // Completing Work on the replayed instance reaches Check, which shows the rerouting was
    // replayed.
    WFObjectFactory.getWorkItem(ClientSessions.workItem(alice, work, "alice"), alice).makeChoice("done");
    ClientSessions.waitFor(alice, second, "Check", 5);
    // Frees bob's lock taken at the start.
    proxy(bob, locked).cancel();
  }

  private static ProcessInstanceProxy proxy(WFSessionImpl s, long id) throws Exception {
    return ProcessInstanceProxy.getProcessInstanceHelper(s.getUserAgent(), id, s.getContext());
  }

  private static List<String> labels(ProcessInstanceStruct pis) {
    List<String> labels = new ArrayList<>();
    for (ArrowInstanceStruct a : pis.arrows) labels.add(a.label);
    return labels;
  }

  private static NodeInstance node(ProcessInstanceImpl process, String name) {
    for (NodeInstance ni : process.getNodeInstances()) {
      if (name.equals(ni.getName())) return ni;
    }
    throw new AssertionError("no node " + name);
  }
}
