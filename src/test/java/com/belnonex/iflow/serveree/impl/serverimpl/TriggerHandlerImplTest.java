package com.belnonex.iflow.serveree.impl.serverimpl;

import static com.belnonex.iflow.server.impl.ScriptPlans.alice;
import static com.belnonex.iflow.server.impl.ScriptPlans.instanceLocksAvailable;
import static com.belnonex.iflow.server.impl.ScriptPlans.start;
import static com.belnonex.iflow.server.impl.ScriptPlans.value;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForState;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForWorkItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.impl.ScriptPlans.Plan;

import org.junit.Test;

/**
 * Trigger events sent to the test server through a user agent (processTriggerEvent).
 */
public class TriggerHandlerImplTest
{
	/** The plan Start -> Wait -> Exit with the data item orderNo; the plan or Wait has the trigger. */
	private static TriggerDefinitionStruct planWithTrigger(String trigger, boolean onWait) throws Exception
	{
		Plan p = new Plan("Orders");
		ActivityDefinitionStruct s = p.node(0, "Start"), w = p.node(2, "Wait"), e = p.node(1, "Exit");
		// A null activity puts the trigger on the plan; with Wait it is on that activity.
		TriggerDefinitionStruct t = p.trigger(onWait ? w : null, trigger);
		// The published plan's id goes into the trigger, so tests can start instances of the plan
		// and pass the trigger to pdSetTriggerState.
		t.processDefinitionId = p.arrow(s, w, "go").arrow(w, e, "done").data("orderNo", 1, "").publish();
		return t;
	}

	/**
	 * trigger and fields are pasted into the XML as they are, so they must not hold quotes or
	 * markup of their own.
	 */
	private static String event(String trigger, String fields)
	{
		return "<TRIGGEREVENT NAME=\"" + trigger + "\">" + fields + "</TRIGGEREVENT>";
	}

	@Test
	public void anEventStartsAProcessWithItsData() throws Exception
	{
		// nanoTime makes the trigger name unique, so the event reaches no trigger of a plan
		// published by another test on the same server.
		String name = "OrderIn" + System.nanoTime();
		planWithTrigger(name, false);
		TriggerResult result = alice().processTriggerEvent(event(name, "<DATA NAME=\"orderNo\">B-7</DATA>"));
		assertEquals(1, result.getStartedProcessInstanceIds().length);
		long piId = result.getStartedProcessInstanceIds()[0];
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Wait");
		assertEquals("B-7", value(piId, "orderNo"));
	}

	@Test
	public void aTriggerSwitchedOffDoesNotFire() throws Exception
	{
		String name = "Off" + System.nanoTime();
		TriggerDefinitionStruct t = planWithTrigger(name, false);
		// pdSetTriggerState returns the state before the call; a newly published trigger is on.
		assertEquals(TriggerHandlerImpl.TRIGGER_ON, alice().pdSetTriggerState(t, TriggerHandlerImpl.TRIGGER_OFF));
		// A trigger that is switched off starts no instance, yet the event is not refused.
		assertEquals(0, alice().processTriggerEvent(event(name, "")).getStartedProcessInstanceIds().length);
		try {
			// 7 is neither TRIGGER_ON nor TRIGGER_OFF and must be refused with 21036.
			alice().pdSetTriggerState(t, 7);
			fail("state 7 accepted");
		}
		catch (ServerOperationFailed sof) {
			assertEquals(21036, ((IflowException) sof.getCause()).getErrorCode());
		}
	}

	@Test
	public void anEventOfNoTriggerFails() throws Exception
	{
		try {
			// An event for a trigger name that no plan has fails with 21031 rather than giving an
			// empty result.
			alice().processTriggerEvent(event("NoSuchTrigger" + System.nanoTime(), ""));
			fail("event accepted");
		}
		catch (ServerOperationFailed sof) {
			assertEquals(21031, ((IflowException) sof.getCause()).getErrorCode());
		}
	}

	@Test
	public void anEventMakesTheChoiceOnTheInstancesWaitingWithItsData() throws Exception
	{
		String name = "OrderDone" + System.nanoTime();
		TriggerDefinitionStruct t = planWithTrigger(name, true);
		// other runs the same plan without orderNo C-3, so the correlation must leave it waiting.
		long other = start(t.processDefinitionId);
		long piId = alice().pdCreateProcess(t.processDefinitionId, null);
		// The data is set before piStart, so the instance already holds C-3 when it reaches Wait.
		alice().piSetProcessDataSetElements(piId, new NameValueStruct[] {new NameValueStruct("orderNo", "C-3", 1)}, null);
		alice().piStart(piId, null);
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Wait");
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, other, "Wait");
		// The test is skipped, not failed, while instanceLocksAvailable is false.
		assumeTrue("ProcessInstanceER.isLockedForEdit is not available yet", instanceLocksAvailable(piId));

		// CORRELATION picks the waiting instances whose orderNo is C-3; CHOICE takes the arrow
		// labelled done out of Wait.
		TriggerResult result = alice().processTriggerEvent(event(name,
			"<CORRELATION NAME=\"orderNo\">C-3</CORRELATION><CHOICE>done</CHOICE>"));
		assertEquals(1, result.getChoiceProcessInstanceIds().length);
		assertEquals(piId, result.getChoiceProcessInstanceIds()[0]);
		waitForState(piId, ProcessInstanceStatesEnum.PisClosed.value());
		// The instance that did not match is still running.
		assertEquals(ProcessInstanceStatesEnum.PisRunning.value(), alice().piGetAllDetails(other, null).state);
	}
}
