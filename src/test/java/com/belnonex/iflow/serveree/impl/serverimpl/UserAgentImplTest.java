package com.belnonex.iflow.serveree.impl.serverimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.serveree.impl.metamodel.ProcessType;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the user agent bean, as a client signed in through the user agent service runs them,
 * on the plan Start -> Review -> AND split -> (Check by the Clerks, Approve by the Approvers)
 * -> AND join -> Exit.
 */
public class UserAgentImplTest
{
	/** How long the flow engine may take to handle the events of one call. */
	private static final long WAIT_MILLIS = 20000;

	/**
	 * These sessions are shared by all tests and closed once in logOut.
	 */
	private static UserAgentSR alice;
	private static UserAgentSR bob;
	private static UserAgentSR carol;
	/** Publishing plans needs an admin login. */
	private static UserAgentSR admin;
	/**
	 * The Order plan, published once in logIn and started by start().
	 */
	private static long planId;

	@BeforeClass
	public static void logIn() throws Exception
	{
		TestServer.boot();
		alice = TestServer.login("alice");
		bob = TestServer.login("bob");
		carol = TestServer.login("carol");
		admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
		planId = createPlan("Order");
		// The plan must be published before any test starts an instance of it.
		admin.publishProcessDefinition(planId, null);
	}

	@AfterClass
	public static void logOut() throws Exception
	{
		UserAgentSR[] uas = {alice, bob, carol, admin};
		for (int i = 0; i < uas.length; i++) {
			uas[i].logout();
			uas[i].remove();
		}
	}

	@Test
	public void createAndPublishPlan() throws Exception
	{
		long pdId = createPlan("Purchase");
		// A new plan stays Draft until the admin publishes it.
		assertEquals(ProcessDefinitionStatesEnum.Draft.value(), alice.pdGetAllDetails(pdId, null).state);
		admin.publishProcessDefinition(pdId, null);
		ProcessDefinitionStruct pds = alice.pdGetAllDetails(pdId, null);
		assertEquals(ProcessDefinitionStatesEnum.Published.value(), pds.state);
		assertEquals("alice", pds.owner);
		// The seven nodes built in createPlan.
		assertEquals(7, pds.activityDefinitions.length);
	}

	@Test
	public void startInstanceAndListTheAssigneesWorkItem() throws Exception
	{
		long piId = start();
		// bob, as one of the Clerks, sees the Review item; column 2 holds the responsible and
		// column 3 the state.
		IteratorElement[] rows = waitForWorkItems(bob, piId, "Review", 1);
		assertEquals("bob", rows[0].values[2].value);
		assertEquals(WorkItemStatesEnum.Active.value(), Integer.parseInt(rows[0].values[3].value));
		// The abort keeps the instance from waiting on after the test.
		alice.piAbort(piId, null);
	}

	/** Starts are not refused while the flow engine works on the other starts (the database's locks). */
	@Test
	public void startsFromTwoUsersAtOnceAllSucceed() throws Exception
	{
		// Two users each start 25 instances at once, 50 starts in all; every exception is
		// collected and none may occur.
		final UserAgentSR[] users = {alice, bob};
		final List failures = new ArrayList();
		Thread[] threads = new Thread[users.length];
		for (int t = 0; t < users.length; t++) {
			final UserAgentSR ua = users[t];
			threads[t] = new Thread() {
				public void run()
				{
					for (int i = 0; i < 25; i++) {
						try {
							// Only the plan is given; the other arguments are left null.
							ua.pdStartNewProcessWithData(planId, null, null, null, null);
						}
						catch (Exception e) {
							// The list is shared by both threads, so adding to it is synchronized.
							synchronized (failures) {
								failures.add(e);
							}
						}
					}
				}
			};
			threads[t].start();
		}
		// join waits for every thread, so all 50 starts are done before the count is checked.
		for (int t = 0; t < threads.length; t++)
			threads[t].join();
		// The message lists the exceptions that were collected.
		assertEquals(failures.toString(), 0, failures.size());
	}

	@Test
	public void acceptDeclineAndCompleteUntilClosed() throws Exception
	{
		long piId = start();
		// Review goes to the Clerks: bob declines, alice accepts and completes it.
		complete(alice, piId, "Review", bob);
		// The split gives Check to the Clerks and Approve to carol.
		complete(bob, piId, "Check", null);
		// carol completes Approve, as one of the Approvers.
		complete(carol, piId, "Approve", null);
		// The instance closes only after both branches have met at the join.
		waitForState(piId, ProcessInstanceStatesEnum.PisClosed.value());
	}

	@Test
	public void suspendResumeAndAbort() throws Exception
	{
		long piId = start();
		waitForWorkItems(alice, piId, "Review", 1);
		alice.piSuspend(piId, null);
		// The engine handles each call's events in the background, so the state is polled after
		// every call.
		waitForState(piId, ProcessInstanceStatesEnum.PisSuspend.value());
		alice.piResume(piId, null);
		waitForState(piId, ProcessInstanceStatesEnum.PisRunning.value());
		alice.piAbort(piId, null);
		// The aborted state comes from ProcessType.ABORTED, not from ProcessInstanceStatesEnum.
		waitForState(piId, ProcessType.ABORTED);
	}

	@Test
	public void readHistory() throws Exception
	{
		long piId = start();
		complete(alice, piId, "Review", null);
		long historyId = alice.piGetHistory(piId, null);
		IteratorElement[] events = alice.eiGetNextN(historyId, 100);
		alice.closeList(historyId, null);
		// Columns: 0 id, 1 event, 2 code, 3 time, 4 responsible.
		List history = new ArrayList();
		for (int i = 0; i < events.length; i++)
			history.add(events[i].values[1].value.replaceAll(":[0-9]+$", "") + "/" + events[i].values[4].value);
		assertTrue(history.toString(), history.contains("__Start/alice"));
		assertTrue(history.toString(), history.contains("__Accept/alice"));
		// done is the label of the arrow that Review's choice takes.
		assertTrue(history.toString(), history.contains("done/alice"));
		alice.piAbort(piId, null);
	}

	/** Creates the plan as alice, who may publish plans. */
	private static long createPlan(String label) throws Exception
	{
		// 14 ids: 7 nodes and 7 arrows each consume one.
		ObjectIDRange ids = alice.getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, 14);
		ActivityDefinitionStruct[] nodes = {
			node(ids, 0, "Start", null), node(ids, 2, "Review", "Clerks"), node(ids, 3, "Split", null),
			node(ids, 2, "Check", "Clerks"), node(ids, 2, "Approve", "Approvers"), node(ids, 4, "Join", null),
			node(ids, 1, "Exit", null)};
		ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
		// The label is made unique per run; the title is not.
		pds.label = label + System.nanoTime();
		pds.title = label;
		pds.activityDefinitions = nodes;
		pds.arrowDefinitions = new ArrowDefinitionStruct[] {
			arrow(ids, nodes[0], nodes[1], "go"), arrow(ids, nodes[1], nodes[2], "done"),
			arrow(ids, nodes[2], nodes[3], "check"), arrow(ids, nodes[2], nodes[4], "approve"),
			arrow(ids, nodes[3], nodes[5], "checked"), arrow(ids, nodes[4], nodes[5], "approved"),
			arrow(ids, nodes[5], nodes[6], "end")};
		// The plan is created as a Draft; the caller publishes it.
		return alice.createProcessDefinition(pds, null);
	}

	private static ActivityDefinitionStruct node(ObjectIDRange ids, int type, String label, String role)
		throws Exception
	{
		ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
		ads.activityDefinitionId = ids.consume();
		ads.activityTypeId = type;
		ads.label = label;
		ads.role = role;
		return ads;
	}

	private static ArrowDefinitionStruct arrow(ObjectIDRange ids, ActivityDefinitionStruct from,
		ActivityDefinitionStruct to, String label) throws Exception
	{
		ArrowDefinitionStruct ards = new ArrowDefinitionStruct();
		ards.arrowDefinitionId = ids.consume();
		ards.srcActivityDefinitionId = from.activityDefinitionId;
		ards.targetActivityDefinitionId = to.activityDefinitionId;
		ards.label = label;
		return ards;
	}

	private static long start() throws Exception
	{
		// An instance is created first and then started, in two calls.
		long piId = alice.pdCreateProcess(planId, null);
		alice.piStart(piId, null);
		return piId;
	}

	/**
	 * The user's work items of the activity in the instance, from the list of the user's work
	 * items opened with a filter on the instance; waits until there are the count of them.
	 * Columns: 0 id, 1 activity instance, 2 responsible, 3 state, 4 label.
	 */
	private static IteratorElement[] waitForWorkItems(UserAgentSR ua, long piId, String label, int count)
		throws Exception
	{
		// The whole list is opened again each round, so work items that the engine creates later
		// are seen.
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			SelectElement[] filter = {
				new SelectElement(ListFieldsEnum.LfProcessInstanceId.value(), "=", Long.toString(piId)),
				new SelectElement(ListFieldsEnum.LfWorkItemLabel.value(), "=", "'" + label + "'")};
			long listId = ua.openListCompositeFilter(FilterEnum.MyWorkItems, filter, null, null, null, null);
			// At most 10 rows are read.
			IteratorElement[] rows = ua.eiGetNextN(listId, 10);
			// The list is closed every round to release the server's iterator.
			ua.closeList(listId, null);
			if (rows.length >= count)
				return rows;
			// The wait ends with fail after WAIT_MILLIS; fail throws, which leaves the loop.
			if (System.currentTimeMillis() > end)
				fail("no work item " + label + " of instance " + piId);
			Thread.sleep(100);
		}
	}

	/**
	 * The user accepts and completes the work item of the activity with its one choice; another
	 * assignee (if given) declines it first.
	 */
	private static void complete(UserAgentSR ua, long piId, String label, UserAgentSR decliner)
		throws Exception
	{
		if (decliner != null) {
			IteratorElement[] rows = waitForWorkItems(decliner, piId, label, 1);
			// The decliner's item id is taken from column 0.
			decliner.piDeclineWorkItem(piId, Long.parseLong(rows[0].values[0].value), null);
		}
		IteratorElement[] rows = waitForWorkItems(ua, piId, label, 1);
		long wiId = Long.parseLong(rows[0].values[0].value);
		long aiId = Long.parseLong(rows[0].values[1].value);
		// The choices are asked for only once the item has reached Accepted.
		ua.piAcceptWorkItem(piId, wiId, null);
		waitForWorkItemState(ua, piId, label, WorkItemStatesEnum.Accepted.value());
		ArrowInstanceStruct[] choices = ua.piGetChoiceArrowInstances(piId, aiId, null);
		// Each activity completed here has exactly one outgoing arrow, so there is exactly one
		// choice.
		assertEquals(1, choices.length);
		ua.piMakeChoice(piId, wiId, choices[0].arrowInstanceId, null, 0);
	}

	private static void waitForWorkItemState(UserAgentSR ua, long piId, String label, int state)
		throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		// The state in column 3 is read again each round until it equals state.
		while (Integer.parseInt(waitForWorkItems(ua, piId, label, 1)[0].values[3].value) != state) {
			if (System.currentTimeMillis() > end)
				fail("work item " + label + " of instance " + piId + " not in state " + state);
			Thread.sleep(100);
		}
	}

	private static void waitForState(long piId, int state) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (alice.piGetAllDetails(piId, null).state != state) {
			if (System.currentTimeMillis() > end)
				fail("instance " + piId + " not in state " + state + " but "
					+ alice.piGetAllDetails(piId, null).state);
			Thread.sleep(100);
		}
	}
}
