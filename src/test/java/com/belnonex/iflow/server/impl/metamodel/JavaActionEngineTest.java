package com.belnonex.iflow.server.impl.metamodel;

import static com.belnonex.iflow.server.impl.ScriptPlans.start;
import static com.belnonex.iflow.server.impl.ScriptPlans.value;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForState;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForWorkItems;
import static org.junit.Assert.assertEquals;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.impl.ScriptPlans.Plan;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import org.junit.Test;

/**
 * Java actions of an activity, run by the flow engine of the test server.
 */
public class JavaActionEngineTest
{
	/** The classes of the actions. */
	public static class Actions
	{
		/**
		 * Static action: its argument comes from the data item count and its return value goes to
		 * total, as the action XML maps them.
		 */
		public static int twice(int n)
		{
			return 2 * n;
		}

		/**
		 * Instance action that receives the enactment context through the argument tag __IEC. The
		 * plan label "Action" cut to 5 characters gives "Actio", so the note reads "by Actio".
		 */
		public void stamp(IflowEnactmentContextIntf iec) throws Exception
		{
			iec.setProcessAttribute("note", "String", "by " + iec.getProcessDefinitionName().substring(0, 5));
		}

		/**
		 * Always throws, so the ABORTONERROR flag decides what follows.
		 */
		public static void fail()
		{
			throw new IllegalStateException("fails");
		}
	}

	private static String action(String method, String arguments, String returnValue, boolean abortOnError)
	{
		// Only the arguments are XML-escaped. Method and return value go in verbatim and must be
		// plain names.
		return "<JAVAACTION ABORTONERROR=\"" + abortOnError + "\"><NAME>" + method + "</NAME><CLASSNAME>"
			+ Actions.class.getName() + "</CLASSNAME><METHODNAME>" + method + "</METHODNAME><ARGUMENTS>"
			+ DOMUtils.xmlEscape(arguments) + "</ARGUMENTS><RETURNVALUE>" + returnValue + "</RETURNVALUE></JAVAACTION>";
	}

	/** Start -> Work (with the body action set) -> Exit; the data items count 21, total and note. */
	private static long startWith(String actions) throws Exception
	{
		Plan p = new Plan("Action");
		ActivityDefinitionStruct s = p.node(0, "Start"), w = p.node(2, "Work"), e = p.node(1, "Exit");
		w.bodyJavaActionSet = "<JAVAACTIONSET>" + actions + "</JAVAACTIONSET>";
		// count starts at 21, so twice writes 42 into total. total and note start empty of
		// results.
		p.arrow(s, w, "go").arrow(w, e, "done").data("count", 2, "21").data("total", 2, "0").data("note", 1, "");
		return start(p.publish());
	}

	@Test
	public void javaActionsRunOnAnActivityAndSetData() throws Exception
	{
		long piId = startWith(action("twice", Utils.makeETags("count", false), "total", true)
			+ action("stamp", Utils.makeETags("__IEC", false), "", true));
		// The work item of Work is reached only after the body action set has run.
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Work");
		assertEquals("42", value(piId, "total"));
		assertEquals("by Actio", value(piId, "note"));
	}

	@Test
	public void aFailingActionIsSkippedUnlessItAbortsTheSet() throws Exception
	{
		// The failing action comes first with abort off, so twice must still run after it.
		long piId = startWith(action("fail", "", "", false) + action("twice", Utils.makeETags("count", false), "total", true));
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Work");
		assertEquals("42", value(piId, "total"));

		// With abort on, the same failure puts the instance into the error state instead of giving
		// a work item.
		piId = startWith(action("fail", "", "", true));
		waitForState(piId, ProcessInstanceStatesEnum.PisError.value());
	}
}
