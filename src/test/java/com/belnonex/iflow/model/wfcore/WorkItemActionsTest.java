package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work item actions on Work, given to the Clerks (alice and bob), through the client: read,
 * suspend, resume, priority, work time, reassignment, refresh by role and the completed list.
 */
public class WorkItemActionsTest {

  /**
   * The sessions and the plan are shared by all tests. Each test starts its own instance, so the
   * tests don't depend on one another.
   */
  private static WFAdminSessionImpl admin;
  private static WFSessionImpl alice;
  private static long planId;

  @BeforeClass
  public static void logIn() throws Exception {
    admin = (WFAdminSessionImpl) ClientSessions.login("admin");
    alice = ClientSessions.login("alice");
    planId = ClientSessions.plan(alice, "Items", "Clerks");
  }

  @Test
  public void aWorkItemIsReadSuspendedAndResumed() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    long wi = item(aliceWork(pi), "alice").workItemId;
    pi.markWorkItemRead(wi);
    // State changes arrive asynchronously, so each action is only issued once the previous state
    // has been reached.
    waitForState(wi, WorkItemStatesEnum.Read.value());
    pi.suspendWorkItem(wi);
    waitForState(wi, WorkItemStatesEnum.Suspended.value());
    pi.resumeWorkItem(wi);
    waitForState(wi, WorkItemStatesEnum.Active.value());
    // Resuming an item that is already active is refused with ServerOperationFailed and error code
    // 10036.
    try {
      pi.resumeWorkItem(wi);
      fail("an active work item was resumed");
    } catch (ServerOperationFailed e) {
      assertEquals(10036, e.getErrorCode());
    }
  }

  @Test
  public void aWorkItemTakesItsPriority() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    long wi = item(aliceWork(pi), "alice").workItemId;
    pi.setWorkItemPriority(wi, 7);
    // The priority is read back at once, without waiting.
    assertEquals(7, alice.getWorkItem(wi).workItem.priority);
  }

  /** The work time is kept in the instance's history; a negative one is refused. */
  @Test
  public void workTimeIsRecordedInTheHistory() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    // aliceWork waits until alice has her work item before the time is recorded.
    pi.recordWorkTime(aliceWork(pi), 5000);
    try {
      pi.recordWorkTime(aliceWork(pi), -1);
      fail("a negative work time was recorded");
    } catch (ServerOperationFailed e) {
      assertEquals(21002, e.getErrorCode());
    }
    ElementIteratorProxy history = pi.getHistory();
    boolean found = false;
    // columns: 0 id, 1 event, 2 code, 3 time, 4 responsible
    for (IteratorElement row : history.getNextN(100)) {
      // The entry is matched by its event text and its responsible user together. Only the first
      // 100 history rows are searched.
      found |= row.values[1].value.equals("__WorkTime:5000") && row.values[4].value.equals("alice");
    }
    history.closeList(null);
    assertTrue(found);
  }

  @Test
  public void anAssigneeReassignsTheActivity() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    long ai = aliceWork(pi);
    // The reassignment is made by activity instance id. waitForItem polls until carol's work item
    // exists.
    pi.reassign(ai, new String[] {"carol"});
    waitForItem(ai, "carol");
  }

  /** The admin gives alice's work item to carol, who also becomes an owner; another name is refused. */
  @Test
  public void theAdminReassignsAWorkItemWithItsOwnership() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    long id = pi.getAllDetails().processInstanceId;
    long ai = aliceWork(pi);
    // The final true also makes carol an owner, which is checked below.
    assertTrue(admin.reassign("alice", "carol", id, item(ai, "alice").workItemId, true));
    waitForItem(ai, "carol");
    assertTrue(admin.getUserAgent().piGetAllDetails(id, null).owners.contains("carol"));
    try {
      // Naming a from-user other than the one who holds the item is refused with 10510.
      admin.getUserAgent().reassign(admin.getContext(), "dave", "carol", id, ai, false);
      fail("dave's work item was reassigned");
    } catch (ServerOperationFailed e) {
      assertEquals(10510, e.getErrorCode());
    }
  }

  /** A refresh gives the activity back to its role's members. */
  @Test
  public void aRefreshGivesTheActivityToItsRole() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    long ai = aliceWork(pi);
    pi.reassign(ai, new String[] {"carol"});
    waitForItem(ai, "carol");
    String result = admin.refreshWIforProcess(pi.getAllDetails().processInstanceId, false);
    // (?s) lets .* run across line breaks in the XML result. The whole result is the failure
    // message.
    assertTrue(result, result.matches("(?s).*<success><Process id=\"[0-9]+\"><Activity .*assignees=\"alice,bob\".*"));
    waitForItem(ai, "alice");
  }

  @Test
  public void aCompletedWorkItemIsListed() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    long ai = aliceWork(pi);
    long wi = item(ai, "alice").workItemId;
    // The item must be accepted before the choice is made.
    pi.acceptWorkItem(wi);
    waitForState(wi, WorkItemStatesEnum.Accepted.value());
    WFObjectFactory.getWorkItem(wi, alice).makeChoice("done");

    WFObjectListImpl list = new WFObjectListImpl(alice);
    // The list is opened once, after the choice. The entry is matched by activity instance id and
    // assignee.
    list.openList(13);
    boolean found = false;
    for (Object o : list.getAllObjects()) {
      found |= ((WorkItem) o).getNodeInstanceId() == ai && "alice".equals(((WorkItem) o).getAssignee());
    }
    list.closeList();
    assertTrue(found);
  }

  /** Work's activity instance id, once alice has her work item. */
  private static long aliceWork(ProcessInstanceProxy pi) throws Exception {
    long ai = ClientSessions.activity(pi.getAllDetails(), "Work").getActivityInstanceId();
    // Blocks until alice's work item exists, so callers can use it straight away.
    ClientSessions.workItem(alice, ai, "alice");
    return ai;
  }

  private static WorkItemStruct item(long ai, String user) throws Exception {
    // Looks the item up by activity instance and user. alice.getWorkItem(wi) instead takes a work
    // item id.
    return alice.getWorkItem(ai, user).workItem;
  }

  private static void waitForItem(long ai, String user) throws Exception {
    ClientSessions.workItem(alice, ai, user);
  }

  private static void waitForState(long wi, int state) throws Exception {
    // Polls every 100 ms until ClientSessions.WAIT runs out. The failure message reports the last
    // state seen.
    long end = System.currentTimeMillis() + ClientSessions.WAIT;
    while (alice.getWorkItem(wi).workItem.state != state) {
      assertTrue("work item stays in state " + alice.getWorkItem(wi).workItem.state, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }
}
