package com.belnonex.iflow.model.wfcore;

import static com.belnonex.iflow.model.wfcore.ClientFixture.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belnonex.iflow.gui.trigger.CacheTriggerDefImpl;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.TriggerResult;

import org.junit.Test;

/**
 * Triggers defined as the designer's triggers tab writes them (CacheTriggerDefImpl populating
 * the plan's triggers) and fired by events of their type sent through a client session.
 */
public class TriggerDefinitionClientTest {

  /**
   * The timeout bounds the waitUntil loops, which poll the server.
   */
  @Test(timeout = 60000)
  public void eventsOfTheDefinedTypeStartWithMappedDataAndMakeTheDefinedChoice() throws Exception {
    WFSessionImpl alice = ClientFixture.logIn("alice");
    WFAdminSessionImpl admin = ClientFixture.adminLogIn();
    // The nanoTime suffixes keep trigger names unique on a shared server. Events are addressed by
    // name, so they reach only this plan's triggers.
    String placed = "Placed" + System.nanoTime(), paid = "Paid" + System.nanoTime();
    long planId = ClientFixture.newPlan(alice, "Triggered");
    ProcessDefinitionProxy proxy = ProcessDefinitionProxy.getProxy(planId, alice.getUserAgent(), alice.getContext());
    proxy.edit(null);
    PlanImpl plan = new PlanImpl(proxy, alice);
    // The plan's trigger maps /OrderPlaced/total into "amount" and has an empty choice. The node's
    // trigger correlates on /OrderPaid/sum against "amount" and makes the choice "done".
    define(plan.addTrigger(placed, 0), "OrderPlaced", new String[] {"/OrderPlaced/total", "amount"}, null, "");
    // Relies on the new plan listing Review second; the assertion below guards this.
    Node review = plan.getNodes()[1];
    assertEquals("Review", review.getName());
    define(review.addTrigger(paid, 1), "OrderPaid", null, new String[] {"/OrderPaid/sum", "amount"}, "done");
    // Triggers are committed and the plan is published before any event is sent.
    proxy.commit(null);
    admin.publishPlan(planId);

    // An event of the trigger's name whose document root is not the defined event type starts
    // nothing.
    assertEquals(0, alice.processTriggerEvent(event(placed, "<Other><total>1</total></Other>"))
        .getStartedProcessInstanceIds().length);
    long[] started = alice.processTriggerEvent(event(placed, "<OrderPlaced><total>42</total></OrderPlaced>"))
        .getStartedProcessInstanceIds();
    assertEquals(1, started.length);
    ProcessInstanceImpl pi = new ProcessInstanceImpl(started[0], alice);
    assertEquals("42", pi.getDataItemValue("amount"));
    // The paid event is sent only after the instance has a work item listed, so the choice has an
    // activity to act on.
    waitUntil("at Review", () -> {
      WFObjectListImpl items = new WFObjectListImpl(alice);
      // The instance id goes into the filter as a quoted string.
      items.addFilter(5, "=", "'" + started[0] + "'");
      items.openBatchedList(11);
      Object[] batch = items.getNextBatch(10);
      items.closeList();
      return batch != null && batch.length > 0;
    });

    // The correlated sum, 42, equals the instance's "amount", 42, so exactly the started instance
    // gets the choice.
    TriggerResult choice = alice.processTriggerEvent(event(paid, "<OrderPaid><sum>42</sum></OrderPaid>"));
    assertArrayEquals(started, choice.getChoiceProcessInstanceIds());
    waitUntil("closed", () -> new ProcessInstanceImpl(started[0], alice).getState() == 8);
    alice.logOut();
    admin.logOut();
  }

  /** Sets the trigger's definition through the triggers tab's copy, as applying the tab does. */
  private static void define(TriggerDef trigger, String eventType, String[] data, String[] correlation,
      String choice) throws Exception {
    // Works on the tab's copy, then populate writes the definition back into the trigger.
    CacheTriggerDefImpl copy = new CacheTriggerDefImpl(trigger, 0);
    copy.setEventType(eventType);
    if (data != null) copy.getDataMapping().add(data);
    if (correlation != null) copy.getCorrelation().add(correlation);
    copy.setChoice(choice);
    copy.populate(trigger);
  }

  private static String event(String trigger, String document) {
    // The NAME attribute picks the trigger, and the document is carried inside the envelope
    // unchanged.
    return "<TRIGGEREVENT NAME=\"" + trigger + "\">" + document + "</TRIGGEREVENT>";
  }
}
