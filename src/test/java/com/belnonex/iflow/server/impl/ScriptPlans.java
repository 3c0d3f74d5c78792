package com.belnonex.iflow.server.impl;

import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans with scripts, Java actions and triggers for the tests, made and published by alice (a
 * Clerk) on the test server, and waits for what the flow engine does with their instances.
 */
public class ScriptPlans
{
	/**
	 * Every wait below polls for at most 20 seconds, every 100 ms.
	 */
	private static final long WAIT_MILLIS = 20000;

	private static UserAgentSR alice;
	private static UserAgentSR admin;

	/**
	 * One login is shared by all tests in the JVM. synchronized keeps concurrent callers from
	 * logging in twice.
	 */
	public static synchronized UserAgentSR alice() throws Exception
	{
		if (alice == null)
			alice = TestServer.login("alice");
		return alice;
	}

	/** Publishing plans needs an admin login. */
	private static synchronized UserAgentSR admin() throws Exception
	{
		// Logged in lazily and only once, like alice.
		if (admin == null)
			admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
		return admin;
	}

	/** A plan being built; publish() stores it. */
	public static class Plan
	{
		private final ObjectIDRange ids;
		private final String label;
		private final List nodes = new ArrayList();
		private final List arrows = new ArrayList();
		private final List data = new ArrayList();
		private final List triggers = new ArrayList();

		public Plan(String label) throws Exception
		{
			// The nanoTime suffix keeps labels unique, so plans with the same name from other
			// tests or runs don't clash on the server.
			this.label = label + System.nanoTime();
			// Nodes, arrows and triggers all draw from this one range of 20 ids.
			ids = alice().getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, 20);
		}

		/** Types: 0 start, 1 exit, 2 activity (of the Clerks), 5 condition split. */
		public ActivityDefinitionStruct node(int type, String label) throws Exception
		{
			ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
			ads.activityDefinitionId = ids.consume();
			ads.activityTypeId = type;
			ads.label = label;
			// Only activities get a role. Start, exit and split nodes have none.
			ads.role = type == 2 ? "Clerks" : null;
			nodes.add(ads);
			return ads;
		}

		public Plan arrow(ActivityDefinitionStruct from, ActivityDefinitionStruct to, String label) throws Exception
		{
			ArrowDefinitionStruct ards = new ArrowDefinitionStruct();
			ards.arrowDefinitionId = ids.consume();
			ards.srcActivityDefinitionId = from.activityDefinitionId;
			ards.targetActivityDefinitionId = to.activityDefinitionId;
			ards.label = label;
			arrows.add(ards);
			return this;
		}

		/** Types: 1 string, 2 integer, 4 long, 9 date. */
		public Plan data(String name, int type, String value)
		{
			data.add(new DataSetDefinitionElementStruct(name, type, value));
			return this;
		}

		/** A trigger of the node (type 1), or of the plan (type 0) for a null node. */
		public TriggerDefinitionStruct trigger(ActivityDefinitionStruct node, String label) throws Exception
		{
			TriggerDefinitionStruct t = new TriggerDefinitionStruct();
			t.id = ids.consume();
			t.label = label;
			// Plan triggers go into the plan's list. A node holds a single trigger, so another
			// call for the same node replaces the earlier one.
			t.typeId = node == null ? 0 : 1;
			t.activityDefinitionId = node == null ? -1 : node.activityDefinitionId;
			if (node == null)
				triggers.add(t);
			else
				node.triggerDefinitions = new TriggerDefinitionStruct[] {t};
			return t;
		}

		/** Stores and publishes the plan (Start, Exit: label of the first node of type 0, 1). */
		public long publish() throws Exception
		{
			ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
			pds.label = label;
			pds.title = label;
			// The lists are raw, so the typed array tells toArray what element type to produce.
			pds.activityDefinitions = (ActivityDefinitionStruct[]) nodes.toArray(new ActivityDefinitionStruct[0]);
			pds.arrowDefinitions = (ArrowDefinitionStruct[]) arrows.toArray(new ArrowDefinitionStruct[0]);
			pds.triggerDefinitions = (TriggerDefinitionStruct[]) triggers.toArray(new TriggerDefinitionStruct[0]);
			pds.dataset = new DataSetDefinitionStruct();
			pds.dataset.elements = (DataSetDefinitionElementStruct[]) data.toArray(new DataSetDefinitionElementStruct[0]);
			// The plan is created in alice's session and published in the admin's.
			long pdId = alice().createProcessDefinition(pds, null);
			admin().publishProcessDefinition(pdId, null);
			return pdId;
		}
	}

	public static long start(long pdId) throws Exception
	{
		// The instance is created first and then started. The returned id is the instance id, not
		// the plan id.
		long piId = alice().pdCreateProcess(pdId, null);
		alice().piStart(piId, null);
		return piId;
	}

	/** Waits for alice's work items of the label whose field (a ListFieldsEnum) has the value. */
	public static IteratorElement[] waitForWorkItems(ListFieldsEnum field, long value, String label) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			// The filter is rebuilt on each round. Numeric values go in bare, and the label goes
			// in single quotes as a text literal.
			SelectElement[] filter = {new SelectElement(field.value(), "=", Long.toString(value)),
				new SelectElement(ListFieldsEnum.LfWorkItemLabel.value(), "=", "'" + label + "'")};
			// A fresh list is opened and closed on each round, so each check sees current rows. At
			// most 10 rows are returned.
			long listId = alice().openListCompositeFilter(FilterEnum.MyWorkItems, filter, null, null, null, null);
			IteratorElement[] rows = alice().eiGetNextN(listId, 10);
			alice().closeList(listId, null);
			if (rows.length > 0)
				return rows;
			// The deadline is checked only after a read, so at least one attempt is always made.
			// fail throws and ends the loop.
			if (System.currentTimeMillis() > end)
				fail("no work item " + label + " for " + field + " " + value);
			Thread.sleep(100);
		}
	}

	public static void waitForState(long piId, int state) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (alice().piGetAllDetails(piId, null).state != state) {
			if (System.currentTimeMillis() > end)
				fail("instance " + piId + " not in state " + state);
			Thread.sleep(100);
		}
	}

	/**
	 * Whether ProcessInstanceER.isLockedForEdit, which the script objects call before they make a
	 * choice, is there yet (it comes with the editing of instances).
	 */
	public static boolean instanceLocksAvailable(long piId) throws Exception
	{
		try {
			alice().piIsLockedForEdit(piId, null);
			return true;
		}
		catch (ServerOperationFailed sof) {
			// Only a cause that is an IflowException with error code 10066 means the call is
			// missing. Any other failure still returns true.
			return !(sof.getCause() instanceof IflowException && ((IflowException) sof.getCause()).getErrorCode() == 10066);
		}
	}

	public static String value(long piId, String name) throws Exception
	{
		// Reads a single data item, whose value comes back as text.
		return alice().piGetProcessDataSetElements(piId, new String[] {name}, null)[0].ve.value;
	}
}
