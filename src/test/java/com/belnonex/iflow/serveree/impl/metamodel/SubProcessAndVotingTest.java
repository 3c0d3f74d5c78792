package com.belnonex.iflow.serveree.impl.metamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ChainedProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingRuleDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingSpecDPD;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sub-processes (started by a node or from a work item), chained processes, remote sub-processes
 * on this same server reached over loopback, and voting activities, as clients signed in through
 * the user agent service run them. The child plan is Start -go-> Work (the Clerks alice and bob)
 * -done-> Exit "done"; every plan has the data items amount (5) and result (""), and each instance
 * started here gets amount 7 before its start.
 */
public class SubProcessAndVotingTest
{
	/**
	 * Upper bound for each await. Conditions are polled every 100 ms.
	 */
	private static final long WAIT_MILLIS = 20000;
	private static final int CLOSED = ProcessInstanceStatesEnum.PisClosed.value();

	private static UserAgentSR alice;
	private static UserAgentSR bob;
	private static UserAgentSR carol;
	private static UserAgentSR admin;
	private static String child;
	private static long childId;

	@BeforeClass
	public static void logIn() throws Exception
	{
		TestServer.boot();
		alice = TestServer.login("alice");
		bob = TestServer.login("bob");
		carol = TestServer.login("carol");
		admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
		// The server signs in to the remote server (itself) as its linkage user.
		SystemEnvironment.vSwapLinkageUserName = "admin";
		SystemEnvironment.vSwapLinkagePassword = "admin";
		// Unique per run, and publish keeps it unchanged, because sub-process nodes and remote
		// URIs name the child by this label.
		child = "Child" + System.nanoTime();
		// Work has the role Clerks, so alice and bob both get work items of every child.
		childId = linear(child, node(2, "Work", "Clerks"));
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
	public void subProcessNodeWaitsForItsChildAndTakesBackItsResults() throws Exception
	{
		long piId = start(linear("Parent", subProcessNode(7, "Sub")));
		// The child id appears on the activity only once the engine has started the child, so it
		// is polled.
		long kid = waitForChild(piId, "Sub");
		// 7 instead of the plan default 5 shows the mapping copied amount into the child.
		assertEquals("7", value(kid, "amount"));
		assertEquals(4, activity(piId, "Sub").getState());
		finishChild(kid);
		waitForState(piId, CLOSED);
		// result is mapped back from the child, so the parent ends with the child's "ok".
		assertEquals("ok", value(piId, "result"));
	}

	@Test
	public void workItemSpawnsSubProcess() throws Exception
	{
		long piId = start(linear("Spawner", node(2, "Review", "Clerks")));
		IteratorElement row = waitForWorkItem(alice, piId, "Review");
		// Column 1 is the activity instance id and column 0 the work item id.
		long aiId = Long.parseLong(row.values[1].value);
		// The map sends amount to the child and takes result back, as the assertions below check.
		MapElement[] map = {new MapElement("amount", true, "amount", false),
			new MapElement("result", false, "result", true)};
		long kid = alice.piSubProcessWorkItem(piId, childId, aiId, map, null);
		assertEquals("7", value(kid, "amount"));
		await("Review waits", () -> activity(piId, "Review").getState() == 4);
		assertEquals(WorkItemStatesEnum.WaitingForSubProcess.value(), workItem(alice, aiId).state);
		finishChild(kid);
		// The work item is Accepted again only after the child ends. Only then can alice choose
		// and close the parent.
		await("Review active again", () -> workItem(alice, aiId).state == WorkItemStatesEnum.Accepted.value());
		assertEquals("ok", value(piId, "result"));
		alice.piMakeChoice(piId, Long.parseLong(row.values[0].value),
			alice.piGetChoiceArrowInstances(piId, aiId, null)[0].arrowInstanceId, null, 0);
		waitForState(piId, CLOSED);
	}

	@Test
	public void subProcessNeedsAWorkItemOfTheUser() throws Exception
	{
		long piId = start(linear("Spawner", node(2, "Review", "Clerks")));
		long aiId = Long.parseLong(waitForWorkItem(alice, piId, "Review").values[1].value);
		try {
			// carol is not one of the Clerks, so she holds no work item of Review.
			carol.piSubProcessWorkItem(piId, childId, aiId, new MapElement[0], null);
			fail("carol has no work item of Review");
		}
		catch (ServerOperationFailed e) {
			// The user agent wraps the server error, so the code 10512 is on the cause.
			assertEquals(10512, ((ServerOperationFailed) e.getCause()).getErrorCode());
		}
		// Aborted so that the unfinished instance does not stay running.
		alice.piAbort(piId, null);
	}

	@Test
	public void chainedProcessStartsTheNextPlanAndTheParentCloses() throws Exception
	{
		long piId = start(linear("Chainer", subProcessNode(9, "Chain")));
		// A chained node does not wait: the parent closes while the child runs on and still
		// records the parent as parentId.
		waitForState(piId, CLOSED);
		long kid = activity(piId, "Chain").getSubProcessInstanceId();
		assertEquals(piId, alice.piGetAllDetails(kid, null).parentId);
		assertEquals("7", value(kid, "amount"));
		waitForState(kid, ProcessInstanceStatesEnum.PisRunning.value());
		// No one does the child's work, so it is aborted.
		alice.piAbort(kid, null);
	}

	@Test
	public void remoteSubProcessRunsOnTheLoopbackServerAndCompletesTheActivity() throws Exception
	{
		ActivityDefinitionStruct remote = subProcessNode(11, "Remote");
		// The swap: URI is this server's own naming provider plus the child label. It is reached
		// over loopback as the linkage user set at login.
		remote.subProcessDefinitionURI = "swap:"
			+ SystemEnvironment.vNamingProperties.getProperty(Context.PROVIDER_URL) + "/" + child;
		long piId = start(linear("Caller", remote));
		// A remote child has no local sub-process id. Its instance id is the last path segment of
		// the URI.
		await("remote instance", () -> activity(piId, "Remote").getState() == 4);
		String uri = activity(piId, "Remote").getSubProcessInstanceURI();
		long kid = Long.parseLong(uri.substring(uri.lastIndexOf('/') + 1));
		assertEquals("7", value(kid, "amount"));
		finishChild(kid);
		waitForState(piId, CLOSED);
		assertEquals("ok", value(piId, "result"));
	}

	@Test
	public void remoteSubProcessOfAPlanNotPublishedThereFails() throws Exception
	{
		ActivityDefinitionStruct remote = subProcessNode(11, "Remote");
		remote.subProcessDefinitionURI = "swap:"
			+ SystemEnvironment.vNamingProperties.getProperty(Context.PROVIDER_URL) + "/NoSuchPlan";
		long piId = start(linear("Caller", remote));
		// A plan not published on the remote server puts the caller into error instead of leaving
		// it waiting.
		waitForState(piId, ProcessInstanceStatesEnum.PisError.value());
	}

	/** A sub-process or chained node naming a plan that does not exist fails with 18312 (in the log). */
	@Test
	public void subProcessNodeWithoutAPlanPutsTheInstanceInError() throws Exception
	{
		// The engine log goes to a temporary file so that its text can be checked after both runs.
		File log = File.createTempFile("orphan", ".log");
		log.deleteOnExit();
		DebugLog dLog = new DebugLog("SubProcessAndVotingTest");
		dLog.setOutput(log.getPath(), false);
		try {
			// The sub-process kind (7) and the chained kind (9) must both fail the same way.
			for (int type : new int[] {7, 9}) {
				ActivityDefinitionStruct sub = subProcessNode(type, "Sub");
				// A fresh unknown name on each run, so no plan published earlier can match.
				sub.subProcessDefinitionName = "NoSuchPlan" + System.nanoTime();
				long piId = start(linear("Orphan", sub));
				waitForState(piId, ProcessInstanceStatesEnum.PisError.value());
			}
		}
		finally {
			// The log is detached even when a wait fails.
			dLog.setOutput(null, false);
		}
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The failure must come as a reported error, not as a NullPointerException while resolving
		// the missing plan.
		assertFalse(text, text.contains("NullPointerException"));
		assertTrue(text, text.contains("Sub-plan not set"));
	}

	@Test
	public void clientReportsTheSubProcessCompletion() throws Exception
	{
		long piId = start(linear("Parent", subProcessNode(7, "Sub")));
		long kid = waitForChild(piId, "Sub");
		// The child is not finished here. Only its result is set, and the client then reports the
		// completion itself.
		setResult(kid, "early");
		alice.piSubProcessCompleted(piId, activity(piId, "Sub").getActivityInstanceId(), "done", new Properties(),
			null);
		waitForState(piId, CLOSED);
		// The parent takes the value the child held at the report.
		assertEquals("early", value(piId, "result"));
		// The child still runs after its parent closed, so it is aborted.
		alice.piAbort(kid, null);
	}

	@Test
	public void votingByPercentageWaitsForAllVotesAndShowsTheTally() throws Exception
	{
		// In mode 102 alice's yes alone does not decide. Vote stays in state 3 until bob votes.
		long piId = start(votingPlan(102, 1, 50, "yes"));
		long aiId = vote(alice, piId, "yes");
		await("alice's vote", () -> workItem(alice, aiId).state == WorkItemStatesEnum.Voted.value());
		assertEquals("yes", workItem(alice, aiId).choice);
		assertEquals(3, activity(piId, "Vote").getState());
		vote(bob, piId, "no");
		waitForState(piId, CLOSED);
		// One yes of two votes is 50 percent, which meets the threshold, so Yes finishes and No is
		// never reached.
		assertEquals(5, activity(piId, "Yes").getState());
		assertEquals(0, activity(piId, "No").getState());
		List votes = history(piId);
		assertTrue(votes.toString(), votes.contains("yes/alice") && votes.contains("no/bob"));
	}

	@Test
	public void votingByCountDecidesAtTheVoteThatReachesIt() throws Exception
	{
		// In mode 101 one no reaches the count 1, so the plan closes without bob's vote.
		long piId = start(votingPlan(101, 2, 1, "no"));
		vote(alice, piId, "no");
		waitForState(piId, CLOSED);
		assertEquals(5, activity(piId, "No").getState());
		assertEquals(0, activity(piId, "Yes").getState());
	}

	/**
	 * Start -go-> Vote (the Clerks) -yes-> Exit "Yes", Vote -no-> Exit "No": a rule of the type
	 * (1 percent, 2 count) for the arrow, evaluated in the mode, else "yes" at 100 percent.
	 */
	private static long votingPlan(int mode, int type, int threshold, String arrow) throws Exception
	{
		VotingSpecDPD spec = new VotingSpecDPD();
		spec.evaluateRulesMode = mode;
		// The rule under test comes before the fallback rule, yes at 100 percent.
		spec.votingRuleVec.addElement(rule(arrow, type, threshold));
		spec.votingRuleVec.addElement(rule("yes", 1, 100));
		ActivityDefinitionStruct vote = node(10, "Vote", "Clerks");
		// The voting spec travels as UTF-8 XML in the node's private data.
		vote.privateData = VotingSpecDPD.convertToXML(spec).getBytes("UTF-8");
		ActivityDefinitionStruct[] nodes = {node(0, "Start", null), vote, node(1, "Yes", null), node(1, "No", null)};
		// Arrows are index pairs into nodes: 0->1 go, 1->2 yes, 1->3 no.
		return publish("Poll", nodes, new int[][] {{0, 1}, {1, 2}, {1, 3}}, new String[] {"go", "yes", "no"});
	}

	private static VotingRuleDPD rule(String arrow, int type, int threshold)
	{
		VotingRuleDPD rule = new VotingRuleDPD();
		rule.arrowLabel = arrow;
		rule.type = type;
		rule.threshold = threshold;
		return rule;
	}

	/** The user votes for the arrow with the work item of Vote; @return the activity instance id */
	private static long vote(UserAgentSR ua, long piId, String arrow) throws Exception
	{
		IteratorElement row = waitForWorkItem(ua, piId, "Vote");
		long aiId = Long.parseLong(row.values[1].value);
		ArrowInstanceStruct[] arrows = ua.piGetChoiceArrowInstances(piId, aiId, null);
		for (int i = 0; i < arrows.length; i++) {
			// Only an arrow with the matching label is chosen. With no match the user casts no
			// vote.
			if (arrows[i].label.equals(arrow))
				ua.piMakeChoice(piId, Long.parseLong(row.values[0].value), arrows[i].arrowInstanceId, null, 0);
		}
		return aiId;
	}

	/** The user's work item of the activity. */
	private static WorkItemStruct workItem(UserAgentSR ua, long aiId) throws Exception
	{
		// Only alice and bob vote, so any other session is looked up as bob.
		return ua.getWorkItem(aiId, ua == alice ? "alice" : "bob", null).workItem;
	}

	/** The votes in the history of the instance, as arrow/voter. */
	private static List history(long piId) throws Exception
	{
		long historyId = alice.piGetHistory(piId, null);
		IteratorElement[] events = alice.eiGetNextN(historyId, 100);
		alice.closeList(historyId, null);
		List votes = new ArrayList();
		for (int i = 0; i < events.length; i++)
			votes.add(events[i].values[1].value.replaceAll(":[0-9]+$", "") + "/" + events[i].values[4].value);
		return votes;
	}

	/** A node of the kind (7 sub-process, 9 chained, 11 remote) on the child plan, mapping amount out and result back. */
	private static ActivityDefinitionStruct subProcessNode(int type, String label) throws Exception
	{
		DataMapping map = new DataMapping();
		map.getDataMappingElements().addElement(mapping("amount", false));
		map.getDataMappingElements().addElement(mapping("result", true));
		ActivityDefinitionStruct ads = node(type, label, null);
		ads.subProcessDefinitionName = child;
		String xml;
		// A chained node needs the chained private data. Sub-process and remote nodes share the
		// sub-process form.
		if (type == 9) {
			ChainedProcessPD pd = new ChainedProcessPD();
			pd.getDataMapping().getDataMappingElements().addAll(map.getDataMappingElements());
			xml = ChainedProcessPD.convertToXML(pd);
		}
		else {
			SubProcessPD pd = new SubProcessPD();
			pd.getDataMapping().getDataMappingElements().addAll(map.getDataMappingElements());
			xml = SubProcessPD.convertToXML(pd);
		}
		ads.privateData = xml.getBytes("UTF-8");
		return ads;
	}

	private static DataMappingElement mapping(String item, boolean fromTarget)
	{
		DataMappingElement dme = new DataMappingElement();
		dme.sourceDataSetElementName = item;
		dme.targetDataSetElementName = item;
		// fromTarget true copies the item from the child back to the parent, and false copies it
		// into the child.
		dme.fromTarget = fromTarget;
		return dme;
	}

	private static ActivityDefinitionStruct node(int type, String label, String role)
	{
		ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
		ads.activityTypeId = type;
		ads.label = label;
		ads.role = role;
		return ads;
	}

	/** The plan Start -go-> middle -done-> Exit "done", published. */
	private static long linear(String label, ActivityDefinitionStruct middle) throws Exception
	{
		ActivityDefinitionStruct[] nodes = {node(0, "Start", null), middle, node(1, "done", null)};
		return publish(label, nodes, new int[][] {{0, 1}, {1, 2}}, new String[] {"go", "done"});
	}

	/** Creates the plan (label made unique unless it is the child's) as alice, and publishes it. */
	private static long publish(String label, ActivityDefinitionStruct[] nodes, int[][] arrows, String[] arrowLabels)
		throws Exception
	{
		// One id range covers the nodes and then the arrows. A plan of three nodes and two arrows
		// takes five ids.
		ObjectIDRange ids = alice.getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, nodes.length + arrows.length);
		ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
		// Unique labels let the tests publish plans of the same name. The child keeps its label so
		// that nodes can name it.
		pds.label = label.equals(child) ? label : label + System.nanoTime();
		pds.title = label;
		pds.activityDefinitions = nodes;
		for (int i = 0; i < nodes.length; i++)
			nodes[i].activityDefinitionId = ids.consume();
		pds.arrowDefinitions = new ArrowDefinitionStruct[arrows.length];
		for (int i = 0; i < arrows.length; i++) {
			ArrowDefinitionStruct ards = new ArrowDefinitionStruct();
			ards.arrowDefinitionId = ids.consume();
			ards.srcActivityDefinitionId = nodes[arrows[i][0]].activityDefinitionId;
			ards.targetActivityDefinitionId = nodes[arrows[i][1]].activityDefinitionId;
			ards.label = arrowLabels[i];
			pds.arrowDefinitions[i] = ards;
		}
		pds.dataset = new DataSetDefinitionStruct();
		pds.dataset.elements = new DataSetDefinitionElementStruct[] {
			new DataSetDefinitionElementStruct("amount", 2, "5"), new DataSetDefinitionElementStruct("result", 1, "")};
		long pdId = alice.createProcessDefinition(pds, null);
		admin.publishProcessDefinition(pdId, null);
		return pdId;
	}

	/** alice creates an instance of the plan, sets its amount to 7 and starts it. */
	private static long start(long pdId) throws Exception
	{
		long piId = alice.pdCreateProcess(pdId, null);
		// Set before the start, so the value is there when the first mapping runs.
		alice.piSetProcessDataSetElements(piId, new NameValueStruct[] {new NameValueStruct("amount", "7", 2)}, null);
		alice.piStart(piId, null);
		return piId;
	}

	/** alice sets the child's result to "ok" and does its work. */
	private static void finishChild(long kid) throws Exception
	{
		IteratorElement row = setResult(kid, "ok");
		long aiId = Long.parseLong(row.values[1].value);
		alice.piMakeChoice(kid, Long.parseLong(row.values[0].value),
			alice.piGetChoiceArrowInstances(kid, aiId, null)[0].arrowInstanceId, null, 0);
	}

	/**
	 * Sets the child's result once it waits for its work (the engine then leaves its data alone).
	 * @return alice's work item of Work
	 */
	private static IteratorElement setResult(long kid, String result) throws Exception
	{
		IteratorElement row = waitForWorkItem(alice, kid, "Work");
		alice.piSetProcessDataSetElements(kid, new NameValueStruct[] {new NameValueStruct("result", result, 1)}, null);
		return row;
	}

	private static long waitForChild(long piId, String label) throws Exception
	{
		// An id of 0 means no child yet.
		await("child of " + label, () -> activity(piId, label).getSubProcessInstanceId() > 0);
		return activity(piId, label).getSubProcessInstanceId();
	}

	private static ActivityInstanceStruct activity(long piId, String label) throws Exception
	{
		ActivityInstanceStruct[] ais = alice.piGetAllDetails(piId, null).activities;
		for (int i = 0; i < ais.length; i++) {
			if (ais[i].getActivityLabel().equals(label))
				return ais[i];
		}
		throw new AssertionError("no activity " + label);
	}

	private static String value(long piId, String item) throws Exception
	{
		return alice.piGetProcessDataSetElements(piId, new String[] {item}, null)[0].ve.value;
	}

	/** The user's work item of the activity in the instance (columns: 0 id, 1 activity instance, ...). */
	private static IteratorElement waitForWorkItem(UserAgentSR ua, long piId, String label) throws Exception
	{
		// A one-element array lets the lambda hand the rows back out.
		IteratorElement[][] found = new IteratorElement[1][];
		await("work item " + label, () -> {
			SelectElement[] filter = {
				new SelectElement(ListFieldsEnum.LfProcessInstanceId.value(), "=", Long.toString(piId)),
				new SelectElement(ListFieldsEnum.LfWorkItemLabel.value(), "=", "'" + label + "'")};
			long listId = ua.openListCompositeFilter(FilterEnum.MyWorkItems, filter, null, null, null, null);
			found[0] = ua.eiGetNextN(listId, 10);
			// The list is closed on every poll, including the empty ones.
			ua.closeList(listId, null);
			return found[0].length > 0;
		});
		return found[0][0];
	}

	private static void waitForState(long piId, int state) throws Exception
	{
		await("instance " + piId + " in state " + state, () -> alice.piGetAllDetails(piId, null).state == state);
	}

	private interface Check
	{
		boolean done() throws Exception;
	}

	private static void await(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		// The condition is checked first, so a condition already true costs no sleep. The deadline
		// is looked at only after a false result.
		while (!check.done()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
