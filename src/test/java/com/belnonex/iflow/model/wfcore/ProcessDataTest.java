package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Data set definitions, attachments, forms, optimized UDAs, history and outstanding events, through the client. */
public class ProcessDataTest {

  private static WFAdminSessionImpl admin;
  private static WFSessionImpl alice;
  private static WFSessionImpl bob;
  /**
   * One plan shared by the tests that only start instances of it.
   */
  private static long planId;

  @BeforeClass
  public static void logIn() throws Exception {
    admin = (WFAdminSessionImpl) ClientSessions.login("admin");
    alice = ClientSessions.login("alice");
    bob = ClientSessions.login("bob");
    planId = ClientSessions.plan(alice, "Data", "Clerks");
  }

  /** A draft plan takes a new data set definition, which its new instances start with; a published one keeps its own. */
  @Test
  public void aPlanTakesANewDataSetDefinition() throws Exception {
    long id = ClientSessions.plan(alice, "DataSet", "Clerks");
    DataSetDefinitionStruct ds = alice.getUserAgent().getProcessDefinitionStructFromServer(id, null).dataset;
    // Keeps the first element and adds "note" with "none" as its default.
    ds.elements = new DataSetDefinitionElementStruct[] {ds.elements[0], new DataSetDefinitionElementStruct("note", 1, "none")};
    UserAgentProxyImpl ua = (UserAgentProxyImpl) alice.getUserAgent();
    // Only the implementation class offers this call.
    ua.pdSetProcessDataSetDefinition(id, ds, null);

    assertEquals(2, alice.getUserAgent().getProcessDefinitionStructFromServer(id, null).dataset.elements.length);
    long pi = alice.getUserAgent().pdCreateProcess(id, null);
    // An instance started after the change holds the new item at its default.
    assertEquals("none", new ProcessInstanceImpl(pi, alice).getDataItemValue("note"));
    admin.publishPlan(id);
    try {
      // Once published, the same definition is refused.
      ua.pdSetProcessDataSetDefinition(id, ds, null);
      fail("a published plan took a data set definition");
    } catch (ServerOperationFailed e) {
      assertEquals(10064, e.getErrorCode());
    }
  }

  /** An instance started with an attachment has it; a form added to Work in an edit is Work's form. */
  @Test
  public void anInstanceHasItsAttachmentsAndForms() throws Exception {
    // No extra elements and no data, only the attachment "spec".
    long id = alice.getUserAgent().pdStartNewProcessWithData(planId, new ProcessInstanceAVLElement[0],
        new NameValueStruct[0], new NameValueStruct[] {new NameValueStruct("spec", "/docs/spec.txt", 1)}, null);
    // Work's instance id is read before the edit so its forms can be asked for afterwards.
    long work = ClientSessions.waitFor(alice, id, "Work", 3).getActivityInstanceId();
    ProcessInstanceImpl process = new ProcessInstanceImpl(id, alice);
    assertEquals("/docs/spec.txt", process.getAttachment("spec").getPath());

    process.startStructuralEdit();
    process.addForm("Order", "/forms/order.html", node(process, "Work"));
    process.commitStructuralEdit();
    byte[] forms = ProcessInstanceProxy.getProcessInstanceHelper(bob.getUserAgent(), id, bob.getContext())
        .getFormsForActivityInstance(work);
    // The forms come back as bytes; they are decoded as UTF-8 and searched for the added path.
    assertTrue(new String(forms, "UTF-8").contains("/forms/order.html"));
  }

  /** A UDA gets an optimized column, gives it to another, and cannot take a second one. */
  @Test
  public void optimizedUdasAreListedAndReplaced() throws Exception {
    // A nanoTime suffix keeps a rerun from meeting a column left by an earlier run; the different
    // prefixes keep the two names apart.
    String score = "score" + System.nanoTime() % 100000;
    String rank = "rank" + System.nanoTime() % 100000;
    // An empty second name means no UDA gives up its column.
    admin.replaceOptimizedWorkListUDA(score, "", "INTEGER");
    assertTrue(names(admin.getOptimizedWorkListUDAs()).contains(score));
    // rank takes over score's column, so score leaves the list.
    admin.replaceOptimizedWorkListUDA(rank, score, "INTEGER");
    List<String> names = names(admin.getOptimizedWorkListUDAs());
    assertTrue(names.contains(rank) && !names.contains(score));
    try {
      // A UDA that already has a column cannot take a second one.
      admin.replaceOptimizedWorkListUDA(rank, "", "INTEGER");
      fail(rank + " has two columns");
    } catch (ModelException e) {
      assertEquals(10050, e.getErrorCode());
    } finally {
      // Hands rank's column back with no new UDA, even when the test fails.
      admin.replaceOptimizedWorkListUDA("", rank, "INTEGER");
    }
  }

  /** Once the server has moved the instance on, its history holds the start and no event waits. */
  @Test
  public void theHistoryHoldsTheHandledEvents() throws Exception {
    ProcessInstanceProxy pi = ClientSessions.started(alice, planId);
    ElementIteratorProxy history = pi.getHistory();
    List<String> events = new ArrayList<String>();
    for (IteratorElement row : history.getNextN(100)) {
      // Each row's second and fifth values, joined with "/", e.g. "__Start/alice".
      events.add(row.values[1].value + "/" + row.values[4].value);
    }
    // Closes the server-side iterator.
    history.closeList(null);
    // On failure the message lists every event that was read.
    assertTrue(events.toString(), events.contains("__Start/alice"));
    assertEquals(0, pi.getOutStandingEvents().length);
  }

  private static List<String> names(DataItem[] items) {
    List<String> names = new ArrayList<String>();
    for (DataItem item : items) names.add(item.getName());
    return names;
  }

  /**
   * Throws an AssertionError naming the missing node, so the test fails at that name.
   */
  private static NodeInstance node(ProcessInstanceImpl process, String name) {
    for (NodeInstance ni : process.getNodeInstances()) {
      if (name.equals(ni.getName())) return ni;
    }
    throw new AssertionError("no node " + name);
  }
}
