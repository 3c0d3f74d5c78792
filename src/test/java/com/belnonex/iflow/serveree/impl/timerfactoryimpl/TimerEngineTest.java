package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import static org.junit.Assert.*;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.CompleteTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.EscalateTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ProcessTimer;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.model.wfcore.ProcessInstanceImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.metamodel.WFElement;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Timers of activities and delay nodes of running instances, on plans Start -> [Delay ->] Review
 * (by the Clerks alice and bob) -> Exit, with mail going to an in-memory SMTP server.
 */
public class TimerEngineTest {

  private static final long WAIT_MILLIS = 20000;

  private static UserAgentSR alice;
  private static UserAgentSR carol;
  private static UserAgentSR admin;
  /**
   * A client session, used to read timers through ProcessInstanceImpl.
   */
  private static WFSessionImpl client;
  private static GreenMail smtp;

  @BeforeClass
  public static void logIn() throws Exception {
    TestServer.boot();
    alice = TestServer.login("alice");
    carol = TestServer.login("carol");
    admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
    client = new WFSessionImpl();
    client.initForApplication(new String[0], TestServer.clientSettings());
    client.logIn("iflow", "alice", "alice");
    int port;
    // Binding port 0 picks a free port; the socket is closed so that GreenMail can bind the port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    // The server's SMTP settings point at GreenMail, so the mail tasks land there.
    SystemEnvironment.vSMTPServerHost = "127.0.0.1";
    SystemEnvironment.vSMTPServerPort = Integer.toString(port);
  }

  @AfterClass
  public static void logOut() throws Exception {
    UserAgentSR[] uas = {alice, carol, admin};
    for (int i = 0; i < uas.length; i++) {
      uas[i].logout();
      uas[i].remove();
    }
    client.logOut();
    smtp.stop();
  }

  @Test
  public void aDeadlineTimerMailsAndEscalatesTheWorkItem() throws Exception {
    SendMailTimerTaskSpec mail = new SendMailTimerTaskSpec();
    mail.setMailFrom("iflow@example.com");
    mail.setMailTo("boss@example.com");
    mail.setMailSubject("Review is late");
    EscalateTimerTaskSpec escalate = new EscalateTimerTaskSpec();
    escalate.setGroupList("Approvers");
    // The timer on Review is due 1.5 s after Review starts; it sends mail and escalates to the
    // Approvers.
    long piId = start(false, timer(0, "1500", mail, escalate));
    waitForWorkItems(alice, piId, 1);
    // carol, one of the Approvers, gets the item only through the escalation.
    waitForWorkItems(carol, piId, 1);
    // The escalation takes the item away from alice.
    assertEquals(0, workItems(alice, piId).length);
    assertTrue(smtp.waitForIncomingEmail(WAIT_MILLIS, 1));
    assertEquals("Review is late", smtp.getReceivedMessages()[0].getSubject());
  }

  @Test
  public void aCompletingTimerTakesItsChoice() throws Exception {
    CompleteTimerTaskSpec complete = new CompleteTimerTaskSpec();
    // Review-done is the label that start gives to Review's outgoing arrow.
    complete.setVotingChoiceField("Review-done");
    long piId = start(false, timer(0, "1000", complete));
    waitForWorkItems(alice, piId, 1);
    waitFor(() -> alice.piGetAllDetails(piId, null).state == ProcessInstanceStatesEnum.PisClosed.value());
  }

  @Test
  public void aDelayNodeHoldsTheInstanceUntilItsTime() throws Exception {
    // The first timer has no time: it does not run.
    long piId = start(true, timer(0, ""), timer(0, "1500"));
    // Review stays at 0 while Delay is at 3; once the timer fires, Delay is at 5 and Review's work
    // item appears.
    waitFor(() -> activity(piId, "Delay").getState() == 3);
    assertEquals(0, activity(piId, "Review").getState());
    waitForWorkItems(alice, piId, 1);
    assertEquals(5, activity(piId, "Delay").getState());
  }

  @Test
  public void theTimersOfAnInstanceAreListedWithTheirStatus() throws Exception {
    // Due in one hour, so the timer does not fire during the test; the 3000000 ms bound leaves
    // room for slow runs.
    long piId = start(false, timer(0, "3600000"));
    IteratorElement[] rows = waitForWorkItems(alice, piId, 1);
    long aiId = Long.parseLong(rows[0].values[1].value);
    TimerStatusAtt[] all = alice.piGetProcessTimers(piId, null);
    assertEquals(1, all.length);
    assertEquals(aiId, all[0].activityInstanceId);
    // isHandled stays 0 until the activity closes, and becomes 1 after.
    assertEquals(0, all[0].isHandled);
    assertTrue(all[0].dueTime > System.currentTimeMillis() + 3000000);
    assertEquals(all[0].timerInstanceId, alice.piGetActivityTimers(piId, aiId, null)[0].timerInstanceId);
    // The client-side view reports the same due time as the user agent.
    assertEquals(all[0].dueTime, new ProcessInstanceImpl(piId, client).getStatusOfTimers()[0].getDueTime());
    // Closing the activity retires its timer.
    long wiId = Long.parseLong(rows[0].values[0].value);
    alice.piAcceptWorkItem(piId, wiId, null);
    // The choice is made only once the item has reached Accepted.
    waitFor(() -> Integer.parseInt(workItems(alice, piId)[0].values[3].value) == WorkItemStatesEnum.Accepted.value());
    ArrowInstanceStruct[] choices = alice.piGetChoiceArrowInstances(piId, aiId, null);
    alice.piMakeChoice(piId, wiId, choices[0].arrowInstanceId, null, 0);
    waitFor(() -> alice.piGetActivityTimers(piId, aiId, null)[0].isHandled == 1);
  }

  @Test
  public void aTimerThatNoClockHeldIsPostedAgainWhenTheEngineStarts() throws Exception {
    EscalateTimerTaskSpec escalate = new EscalateTimerTaskSpec();
    escalate.setNameList("carol");
    long piId = start(false, timer(0, "3600000", escalate));
    IteratorElement[] rows = waitForWorkItems(alice, piId, 1);
    long aiId = Long.parseLong(rows[0].values[1].value);
    // As a server stopped after writing a timer and before its clock held it: a timer instance,
    // due now, that the engine was not given.
    DbServiceSR dbs = LookupService.getDbService();
    try {
      TimedEvent te = new TimedEvent();
      // A new timer instance id, due now, escalating to carol; it is written to the database only.
      te.timerInstanceId = LookupService.getDbObjectId(DbObjectTypeEnum.TimerInstance, dbs);
      te.timerDefinitionId = alice.piGetActivityTimers(piId, aiId, null)[0].timerDefinitionId;
      te.timerTypeId = TimerTypeEnum.ActivityTimer.value();
      te.eventCode = TimerTypeEnum.ActivityTimer.value();
      te.realTimeInMillis = System.currentTimeMillis();
      te.eventType = "__TimerEvent";
      te.producerType = WFElement.METATYPE_ACTIVITY;
      te.producerId = aiId;
      te.consumerType = WFElement.METATYPE_TIMERTYPE;
      te.consumerId = te.timerInstanceId;
      // The responsible is the activity instance id, as a string.
      te.responsible = Long.toString(aiId);
      te.processInstanceId = piId;
      TimerEngine.createEvent(te, dbs);
    } finally {
      // The connection is released even if createEvent throws.
      LookupService.releaseConnectionLogErrors(dbs);
    }
    // Restarting the engine reads the due timer from the database, so the escalation reaches
    // carol.
    ServerEnvServices.te.start();
    waitForWorkItems(carol, piId, 1);
  }

  @Test
  public void anActivityTimerWithoutATimePutsTheInstanceInError() throws Exception {
    // A delay node may have a timer without a time; on an activity it puts the instance in error.
    long piId = start(false, timer(0, ""));
    waitFor(() -> alice.piGetAllDetails(piId, null).state == ProcessInstanceStatesEnum.PisError.value());
  }

  @Test
  public void aProcessTimerMailsFromTheInstancesStartAfterTheEngineStartsAgain() throws Exception {
    // The mailbox is emptied first, so the one mail awaited and message 0 belong to this test.
    smtp.purgeEmailFromAllMailboxes();
    SendMailTimerTaskSpec mail = new SendMailTimerTaskSpec();
    mail.setMailTo("boss@example.com");
    mail.setMailSubject("The order is waiting");
    long piId = start(new ProcessTimerDefinitionStruct[] {processTimer(0, "2000", mail)});
    waitFor(() -> alice.piGetProcessTimers(piId, null).length == 1);
    TimerStatusAtt timer = alice.piGetProcessTimers(piId, null)[0];
    // A plan timer has no activity instance, shown as -1.
    assertEquals(-1, timer.activityInstanceId);
    assertTrue(timer.dueTime > System.currentTimeMillis());
    // As a server that stopped and started again: the engine's clock is set from the database.
    ServerEnvServices.te.start();
    assertTrue(smtp.waitForIncomingEmail(WAIT_MILLIS, 1));
    assertEquals("The order is waiting", smtp.getReceivedMessages()[0].getSubject());
    waitFor(() -> alice.piGetProcessTimers(piId, null)[0].isHandled == 1);
    // The mailbox is left empty for the other tests.
    smtp.purgeEmailFromAllMailboxes();
  }

  @Test
  public void aWaitingProcessTimerIsArchivedWithItsInstanceAndRetiredByTheAbort() throws Exception {
    // A type 2 timer, due in one hour, which does not fire during the test.
    long piId = start(new ProcessTimerDefinitionStruct[] {processTimer(2, "3600000")});
    waitFor(() -> alice.piGetProcessTimers(piId, null).length == 1);
    String archive = admin.archiveProcInst(piId, false, null);
    // (?s) lets . match newlines; the archive must hold an EVENT under UNHANDLEDTIMEREVENTSET.
    assertTrue(archive, archive.matches("(?s).*UNHANDLEDTIMEREVENTSET>\\s*<EVENT>.*"));
    alice.piAbort(piId, null);
    // The abort marks the waiting timer as handled.
    waitFor(() -> alice.piGetProcessTimers(piId, null)[0].isHandled == 1);
  }

  @Test
  public void aProcessTimersCompleteTaskClosesTheInstance() throws Exception {
    // After 500 ms the complete task closes the instance without any work item being done.
    long piId = start(new ProcessTimerDefinitionStruct[] {processTimer(0, "500", new CompleteTimerTaskSpec())});
    waitFor(() -> alice.piGetAllDetails(piId, null).state == ProcessInstanceStatesEnum.PisClosed.value());
  }

  /**
   * The timer definition id is set by start.
   */
  static ProcessTimerDefinitionStruct processTimer(int type, String time, TimerTaskSpec... tasks) throws Exception {
    ProcessTimer pt = new ProcessTimer();
    pt.setTimeSpec(new TimerTimeSpec(time, type));
    pt.setTaskSpecs(tasks);
    ProcessTimerDefinitionStruct ptds = new ProcessTimerDefinitionStruct();
    ptds.label = "plan timer";
    ptds.description = "";
    ptds.timerData = ProcessTimer.convertPTToXML(pt);
    return ptds;
  }

  /**
   * The timer definition id and the activity are set by start.
   */
  static ActivityTimerDefinitionStruct timer(int type, String time, TimerTaskSpec... tasks) throws Exception {
    ActivityTimer at = new ActivityTimer();
    at.setTimeSpec(new TimerTimeSpec(time, type));
    at.setTaskSpecs(tasks);
    ActivityTimerDefinitionStruct atds = new ActivityTimerDefinitionStruct();
    atds.label = "timer";
    atds.description = "";
    atds.timerData = ActivityTimer.convertATToXML(at);
    return atds;
  }

  /**
   * Publishes and starts Start -> [Delay ->] Review -> Exit, the timers on the delay node if
   * there is one, else on Review; each arrow is labelled after its source, as "Review-done".
   */
  private static long start(boolean delay, ActivityTimerDefinitionStruct... timers) throws Exception {
    // A plan with no plan timers.
    return start(delay, new ProcessTimerDefinitionStruct[0], timers);
  }

  /** As start, with timers of the plan and none on the activities. */
  private static long start(ProcessTimerDefinitionStruct[] planTimers) throws Exception {
    // Resolves to the three-argument start, with no activity timers.
    return start(false, planTimers);
  }

  private static long start(boolean delay, ProcessTimerDefinitionStruct[] planTimers,
      ActivityTimerDefinitionStruct... timers) throws Exception {
    // The 12 ids cover the nodes, the arrows and the timers: with Delay, 4 + 3 ids leave 5 for the
    // timers; without it, 3 + 2 leave 7.
    ObjectIDRange ids = alice.getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, 12);
    // Plan timers consume their ids first.
    for (int i = 0; i < planTimers.length; i++)
      planTimers[i].timerDefinitionId = ids.consume();
    ActivityDefinitionStruct[] nodes = delay
        ? new ActivityDefinitionStruct[] {node(ids, 0, "Start", null), node(ids, 8, "Delay", null),
            node(ids, 2, "Review", "Clerks"), node(ids, 1, "Exit", null)}
        : new ActivityDefinitionStruct[] {node(ids, 0, "Start", null), node(ids, 2, "Review", "Clerks"),
            node(ids, 1, "Exit", null)};
    for (int i = 0; i < timers.length; i++) {
      timers[i].timerDefinitionId = ids.consume();
      // nodes[1] is Delay when there is one, otherwise Review.
      timers[i].activityDefinitionId = nodes[1].activityDefinitionId;
    }
    nodes[1].timerDefinitions = timers;
    // The nodes form a single chain, so there is one arrow fewer than there are nodes.
    ArrowDefinitionStruct[] arrows = new ArrowDefinitionStruct[nodes.length - 1];
    for (int i = 0; i < arrows.length; i++) {
      arrows[i] = new ArrowDefinitionStruct();
      arrows[i].arrowDefinitionId = ids.consume();
      arrows[i].srcActivityDefinitionId = nodes[i].activityDefinitionId;
      arrows[i].targetActivityDefinitionId = nodes[i + 1].activityDefinitionId;
      // For example "Review-done", the field that a complete task names.
      arrows[i].label = nodes[i].label + "-done";
    }
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    // The label is unique per call, so each test publishes its own plan.
    pds.label = "Timed" + System.nanoTime();
    pds.title = "Timed";
    pds.activityDefinitions = nodes;
    pds.arrowDefinitions = arrows;
    pds.timerDefinitions = planTimers;
    long pdId = alice.createProcessDefinition(pds, null);
    admin.publishProcessDefinition(pdId, null);
    long piId = alice.pdCreateProcess(pdId, null);
    alice.piStart(piId, null);
    return piId;
  }

  private static ActivityDefinitionStruct node(ObjectIDRange ids, int type, String label, String role)
      throws Exception {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = ids.consume();
    ads.activityTypeId = type;
    ads.label = label;
    ads.role = role;
    return ads;
  }

  /**
   * The instance's activity with this label; an AssertionError if there is none.
   */
  private static ActivityInstanceStruct activity(long piId, String label) throws Exception {
    ActivityInstanceStruct[] ais = alice.piGetAllDetails(piId, null).activities;
    for (int i = 0; i < ais.length; i++) {
      if (ais[i].getActivityLabel().equals(label))
        return ais[i];
    }
    throw new AssertionError("no activity " + label);
  }

  /** The user's Review work items of the instance. Columns: 0 id, 1 activity instance, 2 responsible, 3 state. */
  private static IteratorElement[] workItems(UserAgentSR ua, long piId) throws Exception {
    SelectElement[] filter = {
      new SelectElement(ListFieldsEnum.LfProcessInstanceId.value(), "=", Long.toString(piId)),
      new SelectElement(ListFieldsEnum.LfWorkItemLabel.value(), "=", "'Review'")};
    long listId = ua.openListCompositeFilter(FilterEnum.MyWorkItems, filter, null, null, null, null);
    // The list is closed even when the read throws.
    try {
      return ua.eiGetNextN(listId, 10);
    } finally {
      ua.closeList(listId, null);
    }
  }

  private static IteratorElement[] waitForWorkItems(UserAgentSR ua, long piId, int count) throws Exception {
    // A one-element array, so the lambda can hand back the rows it read on its last round.
    IteratorElement[][] rows = new IteratorElement[1][];
    waitFor(() -> (rows[0] = workItems(ua, piId)).length >= count);
    return rows[0];
  }

  /**
   * Polls every 100 ms for up to WAIT_MILLIS; a condition that throws ends the wait with that
   * exception.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end)
        fail("timed out");
      Thread.sleep(100);
    }
  }
}
