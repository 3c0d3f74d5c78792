package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plan versions, obsoleting and deleting plans, the access check and id ranges, through the client. */
public class PlanLifeCycleTest {

  /**
   * Sessions shared by every test and logged in once.
   */
  private static WFAdminSessionImpl admin;
  private static WFSessionImpl alice;

  @BeforeClass
  public static void logIn() throws Exception {
    admin = (WFAdminSessionImpl) ClientSessions.login("admin");
    alice = ClientSessions.login("alice");
  }

  /** New versions: after the latest, from a parent version, from a plan; all in the history. */
  @Test
  public void versionsAreListedInThePlansHistory() throws Exception {
    long first = ClientSessions.plan(alice, "Versions", "Clerks");
    String name = label(first);
    // Three ways to make a version: after the latest, from parent version "1.0", and as a copy of
    // a given plan.
    long second = admin.createPlanVersion(name, "next");
    long third = admin.createPlanVersion(name, "from the first", "1.0");
    long fourth = admin.createPlanVersion(name, "copy", WFObjectFactory.getPlan(second, admin));

    PlanVersionHistoryElement[] history = alice.getPlanVersionHistory(name);
    assertEquals(4, history.length);
    long[] ids = {first, second, third, fourth};
    // Expected parent versions in history order: none for the first, "1.0" for the next two, and
    // an empty string for the copy made from a plan.
    String[] parents = {null, "1.0", "1.0", ""};
    for (int i = 0; i < 4; i++) {
      assertEquals(ids[i], history[i].getPlanId());
      // Major versions count 1 to 4 in the order the versions were made.
      assertEquals(i + 1, history[i].getMajorVersion());
      assertEquals(parents[i], history[i].getParentVersion());
    }
    assertEquals("from the first", history[2].getVersionComment());
    // The version made from the first plan has the first plan's three activity definitions.
    assertEquals(3, alice.getUserAgent().getProcessDefinitionStructFromServer(third, null).activityDefinitions.length);
  }

  @Test
  public void onlyAnAdminMakesAVersion() throws Exception {
    String name = label(ClientSessions.plan(alice, "NoVersion", "Clerks"));
    try {
      alice.getUserAgent().createProcDefVersionForName(name, "mine", alice.getContext());
      fail("alice made a version");
    } catch (ServerOperationFailed e) {
      // The exact code is checked so that a failure with another cause does not pass.
      assertEquals(10400, e.getErrorCode());
    }
    // The refused call leaves the history at its one version.
    assertEquals(1, alice.getPlanVersionHistory(name).length);
  }

  @Test
  public void anObsoletePlanStartsNoProcess() throws Exception {
    long id = ClientSessions.plan(alice, "Obsolete", "Clerks");
    admin.publishPlan(id);
    admin.obsoletePlan(id);
    assertEquals(ProcessDefinitionStatesEnum.Obsoleted.value(), WFObjectFactory.getPlan(id, alice).getState());
    try {
      alice.getUserAgent().pdCreateProcess(id, alice.getContext());
      fail("an obsolete plan started a process");
    } catch (ServerOperationFailed e) {
      assertEquals(10401, e.getErrorCode());
    }
  }

  @Test
  public void aDeletedPlanIsGone() throws Exception {
    long id = ClientSessions.plan(alice, "Deleted", "Clerks");
    String name = label(id);
    admin.deletePlan(id);
    // After the delete the history by label is empty, and a lookup by id throws instead of
    // returning null.
    assertEquals(0, alice.getPlanVersionHistory(name).length);
    try {
      WFObjectFactory.getPlan(id, admin);
      fail("the deleted plan is found");
    } catch (ModelException e) {
      assertEquals(18815, e.getErrorCode());
    }
  }

  /** Only the plan's owner or an admin passes the access check before an edit. */
  @Test
  public void theAccessCheckLetsTheOwnerAndAnAdminIn() throws Exception {
    WFSessionImpl bob = ClientSessions.login("bob");
    ProcessDefinitionStruct pds = alice.getUserAgent().getProcessDefinitionStructFromServer(
        ClientSessions.plan(alice, "Access", "Clerks"), null);
    // The check returns true for the owner and the admin; for anyone else it throws instead of
    // returning false.
    assertTrue(alice.getUserAgent().checkAccessPermission(pds, alice.getContext()));
    assertTrue(admin.getUserAgent().checkAccessPermission(pds, admin.getContext()));
    try {
      bob.getUserAgent().checkAccessPermission(pds, bob.getContext());
      fail("bob may edit alice's plan");
    } catch (ServerOperationFailed e) {
      assertEquals(20017, e.getErrorCode());
    } finally {
      // Logs bob out even when an assertion fails.
      bob.logOut();
    }
  }

  @Test
  public void idRangesDoNotOverlap() throws Exception {
    ObjectIDRange a = alice.getUserAgent().getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, 5);
    ObjectIDRange b = admin.getUserAgent().getObjectIDRange(DbObjectTypeEnum.ArrowDefinition, 5);
    // A range of 5 hands out consecutive ids, e.g. 100 to 104.
    long first = a.consume();
    for (int i = 1; i < 5; i++) assertEquals(first + i, a.consume());
    long other = b.consume();
    // The two ranges do not overlap: with a at 100 to 104, b must start at 105 or later, or at 95
    // or earlier.
    assertTrue(other >= first + 5 || other + 5 <= first);
  }

  private static String label(long planId) throws Exception {
    return alice.getUserAgent().getProcessDefinitionStructFromServer(planId, null).label;
  }
}
