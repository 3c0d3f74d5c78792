package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.*;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.TimerDef;

import org.junit.Test;

/**
 * Timers of a plan and of its activity, defined through the client model on a plan being edited
 * (an offline proxy, as a client holds it between edit and commit).
 */
public class TimerDefImplTest {

  /**
   * Builds plan 10 with one activity, 11, which the test addresses by id. Every timer and trigger
   * array starts empty, so the counts the test checks come only from what it adds.
   */
  private static ProcessDefinitionProxy editedPlan() throws Exception {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 10;
    pds.arrowDefinitions = new ArrowDefinitionStruct[0];
    pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
    pds.triggerDefinitions = new TriggerDefinitionStruct[0];
    ActivityDefinitionStruct review = new ActivityDefinitionStruct();
    review.activityDefinitionId = 11;
    review.activityTypeId = 2;
    review.label = "Review";
    review.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    review.triggerDefinitions = new TriggerDefinitionStruct[0];
    pds.activityDefinitions = new ActivityDefinitionStruct[] {review};
    ProcessDefinitionProxy proxy = ProcessDefinitionProxy.makeArchivedProcessDefinition(pds);
    // Returns the proxy in edit mode, because the test adds, changes and removes timers on it
    // without a commit.
    proxy.edit(null);
    return proxy;
  }

  @Test
  public void addChangeAndRemoveTimersOfAnActivityAndOfThePlan() throws Exception {
    ProcessDefinitionProxy proxy = editedPlan();
    PlanImpl plan = new PlanImpl(proxy, null);
    NodeImpl review = new NodeImpl(plan, 11);

    TimerDefImpl deadline = new TimerDefImpl(0);
    deadline.setName("deadline");
    deadline.setTime("3600000");
    deadline.addTimerAction(3).setEscalateActionNameList("carol");
    review.setDueDateDef(deadline);
    TimerDef stored = review.getDueDateDef();
    assertEquals("3600000", ((TimerDefImpl) stored).getTime());
    assertEquals("carol", ((TimerDefImpl) stored).getTimerActions()[0].getEscalateActionNameList());
    // A timer read back from the node is not changed in place: it fails with 18632. Changes go
    // through setDueDateDef with a new timer.
    try {
      ((TimerDefImpl) stored).setTime("60000");
      fail("changed a timer of the plan in place");
    } catch (ModelException e) {
      assertEquals(18632, e.getErrorCode());
    }
    // A new due-date timer replaces the old one, then it is removed.
    TimerDefImpl at = new TimerDefImpl(1);
    at.setName("at");
    at.setTime("2000000000000");
    at.addTimerAction(6).setTimerChoice("done");
    review.setDueDateDef(at);
    // Setting a second due-date timer replaces the first, so the activity still holds exactly one
    // timer definition.
    assertEquals(1, proxy.getActivityDefinition(11).timerDefinitions.length);
    assertEquals("at", review.getDueDateDef().getName());
    // Removing the timer through the proxy is enough for the node to report no due date.
    proxy.deleteActivityTimerDefinition(11, review.getDueDateDef().getId(), null);
    assertNull(review.getDueDateDef());

    // Time type 2, which the check below reads back as periodic.
    TimerDefImpl reminder = new TimerDefImpl(2);
    reminder.setName("reminder");
    reminder.setTime("60000");
    reminder.addTimerAction(1).setSendMailActionTo("boss@example.com");
    // The struct built from a local timer carries no id. The id returned by the add is copied into
    // the changed struct before the modify.
    long id = proxy.addProcessTimerDefinition(reminder.toProcessTimerIdl(), null);
    reminder.setTime("120000");
    ProcessTimerDefinitionStruct changed = reminder.toProcessTimerIdl();
    changed.timerDefinitionId = id;
    proxy.modifyProcessTimerDefinition(changed, null);
    // Read back from the proxy, so the values checked are the stored ones, not the local object's.
    TimerDefImpl planTimer = new TimerDefImpl(plan, proxy.getProcessTimerDefinition(id));
    assertEquals("120000", planTimer.getTime());
    assertTrue(planTimer.isPeriodic());
    assertEquals("boss@example.com", planTimer.getTimerActions()[0].getSendMailActionTo());
    proxy.deleteProcessTimerDefinition(id, null);
    // The plan started with no plan timers, so zero means the removal left nothing behind.
    assertEquals(0, proxy.getAllDetails(null).timerDefinitions.length);
  }

  @Test
  public void aWrongTimeTypeIsNamedAndEscalationIsForActivitiesOnly() throws Exception {
    // Time types outside the accepted ones fail with 18602, and the message names the rejected
    // type.
    try {
      new TimerDefImpl(7);
      fail("time type 7");
    } catch (ModelException e) {
      assertEquals(18602, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("Type = 7"));
    }
    TimerDefImpl td = new TimerDefImpl(0);
    td.addTimerAction(3).setEscalateActionNameList("carol");
    // An escalation action (type 3) is accepted on an activity timer, but a plan timer refuses it
    // with 18616.
    td.toActivityTimerIdl();
    try {
      td.toProcessTimerIdl();
      fail("escalation on a plan's timer");
    } catch (ModelException e) {
      assertEquals(18616, e.getErrorCode());
    }
  }
}
