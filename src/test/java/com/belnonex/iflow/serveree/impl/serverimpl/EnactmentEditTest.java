package com.belnonex.iflow.serveree.impl.serverimpl;

import static com.belnonex.iflow.server.impl.ScriptPlans.alice;
import static com.belnonex.iflow.server.impl.ScriptPlans.start;
import static com.belnonex.iflow.server.impl.ScriptPlans.value;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForWorkItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.impl.ScriptPlans.Plan;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import org.junit.Test;

/**
 * The enactment edit of a process instance (its data only) by two clients of the test server.
 */
public class EnactmentEditTest
{
	/**
	 * alice's open edit locks the instance, so bob can neither open an edit nor commit one; once
	 * alice commits, the lock is gone.
	 */
	@Test
	public void theEditLocksTheInstanceUntilItsDataIsCommitted() throws Exception
	{
		Plan p = new Plan("Edit");
		ActivityDefinitionStruct s = p.node(0, "Start"), w = p.node(2, "Wait"), e = p.node(1, "Exit");
		long piId = start(p.arrow(s, w, "go").arrow(w, e, "done").data("orderNo", 1, "").publish());
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Wait");
		UserAgentSR bob = TestServer.login("bob");

		// alice opens the edit before bob tries anything, so both of bob's calls meet her lock.
		alice().piEditForEnactment(piId, null);
		ProcessEditStruct pes = new ProcessEditStruct();
		pes.procInstStruct = alice().piGetAllDetails(piId, null);
		pes.dataSetModified = true;
		NameValueSet nvs = NameValueSet.convertFromByteArray(pes.procInstStruct.dataSet.value);
		nvs.modify("orderNo", "D-4");
		pes.procInstStruct.dataSet.value = NameValueSet.convertToByteArray(nvs);
		// While alice's edit is open, bob's edit must fail with 10040 and his commit with 10043.
		assertFails(10040, () -> bob.piEditForEnactment(piId, null));
		assertFails(10043, () -> bob.piCommitEditForEnactment(piId, null, pes));

		alice().piCommitEditForEnactment(piId, null, pes);
		assertEquals("D-4", value(piId, "orderNo"));
		// After alice's commit, bob can open an edit, and he cancels it so the instance is left
		// unlocked.
		bob.piEditForEnactment(piId, null);
		bob.piCancelEditForEnactment(piId, null);
		bob.logout();
		bob.remove();
	}

	private interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Passes only if the call throws ServerOperationFailed whose cause is an IflowException with
	 * this code. If the call returns, fail throws an AssertionError, which the catch does not
	 * swallow.
	 */
	private static void assertFails(int code, Call call) throws Exception
	{
		try {
			call.run();
			fail("no failure " + code);
		}
		catch (ServerOperationFailed sof) {
			assertEquals(code, ((IflowException) sof.getCause()).getErrorCode());
		}
	}
}
