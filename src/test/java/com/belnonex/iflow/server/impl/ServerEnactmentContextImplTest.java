package com.belnonex.iflow.server.impl;

import static com.belnonex.iflow.server.impl.ScriptPlans.instanceLocksAvailable;
import static com.belnonex.iflow.server.impl.ScriptPlans.start;
import static com.belnonex.iflow.server.impl.ScriptPlans.value;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForState;
import static com.belnonex.iflow.server.impl.ScriptPlans.waitForWorkItems;
import static org.junit.Assert.assertEquals;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.impl.ScriptPlans.Plan;
import com.belnonex.iflow.server.impl.jsextension.JSXMLObjCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * Scripts of plans run by the flow engine of the test server: the body script of an activity or
 * condition split, with the instance's data items as `uda` and the host objects.
 */
public class ServerEnactmentContextImplTest
{
	/** A plan Start -> Work (the Clerks', with the body script) -> Exit. */
	private static Plan workPlan(String script) throws Exception
	{
		Plan p = new Plan("Script");
		ActivityDefinitionStruct s = p.node(0, "Start"), w = p.node(2, "Work"), e = p.node(1, "Exit");
		w.bodyScript = script;
		return p.arrow(s, w, "go").arrow(w, e, "done");
	}

	@Test
	public void bodyScriptSetsProcessData() throws Exception
	{
		// With count 21, the script sets total to 42 (21 * 2) and note to "n21" (text joined to
		// the number).
		Plan p = workPlan("uda.total = uda.count * 2; uda.note = 'n' + uda.count;");
		long piId = start(p.data("count", 2, "21").data("total", 2, "0").data("note", 1, "").publish());
		// Once the Work item appears, the test reads the values the body script set.
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Work");
		assertEquals("42", value(piId, "total"));
		assertEquals("n21", value(piId, "note"));
	}

	@Test
	public void conditionSplitFollowsTheBranchWhoseConditionHolds() throws Exception
	{
		Plan p = new Plan("Split");
		ActivityDefinitionStruct s = p.node(0, "Start"), c = p.node(5, "Amount"), big = p.node(2, "Big"),
			small = p.node(2, "Small"), e = p.node(1, "Exit");
		// amount 150 is over 100, so __condition becomes 'big'.
		c.bodyScript = "uda.__condition = uda.amount > 100 ? 'big' : 'small';";
		// The split reads __condition and follows the branch whose VALUE matches it. The
		// ARROWLABEL must equal the arrow labels below. small is the default branch.
		c.privateData = ("<CONDITIONSPLITDPD><CONDITIONATTRIBUTE>__condition</CONDITIONATTRIBUTE>"
			+ "<BRANCH OPERAND=\"0\" DEFAULT=\"false\" VALUETYPE=\"String\"><ARROWLABEL>big</ARROWLABEL><VALUE>big</VALUE></BRANCH>"
			+ "<BRANCH OPERAND=\"0\" DEFAULT=\"true\" VALUETYPE=\"String\"><ARROWLABEL>small</ARROWLABEL><VALUE>small</VALUE></BRANCH>"
			+ "</CONDITIONSPLITDPD>").getBytes("UTF-8");
		p.arrow(s, c, "go").arrow(c, big, "big").arrow(c, small, "small").arrow(big, e, "ok").arrow(small, e, "fine");
		// __condition is declared as a string data item so the script has a place to write it.
		long piId = start(p.data("amount", 2, "150").data("__condition", 1, "").publish());
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Big");
		assertEquals("big", value(piId, "__condition"));
	}

	@Test
	public void scriptReadsAValueOfAConfigurationFileByXPath() throws Exception
	{
		// A fresh temporary directory on each run keeps files from other runs out.
		File www = Files.createTempDirectory("iflow-www").toFile();
		new File(www, "FormsRepository").mkdirs();
		new File(www, "Config").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(www, "Config/mail.xml"))) {
			out.write("<config><mail host=\"smtp.example\"/></config>".getBytes("UTF-8"));
		}
		Properties props = new Properties();
		// The script's file name is resolved against this setting and reaches Config as a sibling
		// of FormsRepository.
		props.setProperty("DMSRoot", new File(www, "FormsRepository").getPath());
		// This is a static setting, so it stays in place for later tests in the same JVM.
		JSXMLObjCache.setSysProperties(props);

		Plan p = workPlan("uda.host = new JSXMLObjCache().getConfigXMLData('mail.xml', '/config/mail/@host');");
		long piId = start(p.data("host", 1, "").publish());
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Work");
		assertEquals("smtp.example", value(piId, "host"));
	}

	/**
	 * A script starts a process of another plan with data; a later script finds it waiting by its
	 * data (a string and a date) and makes the choice on it. Making a choice needs
	 * ProcessInstanceER.isLockedForEdit, which comes with the editing of instances: until it is
	 * there, the script only finds the process.
	 */
	@Test
	public void scriptsStartLocateAndMakeAChoice() throws Exception
	{
		Plan child = new Plan("Order");
		ActivityDefinitionStruct s = child.node(0, "Start"), w = child.node(2, "Wait"), e = child.node(1, "Exit");
		// due is declared as a date item (type 9), so the locator below compares a date as well as
		// a string.
		long childPd = child.arrow(s, w, "go").arrow(w, e, "done").data("orderNo", 1, "").data("due", 9, "0").publish();

		Plan starter = workPlan("var p = new JSProcessInstantiatorObject(); p.setProcDef('" + childPd + "');"
			+ " p.setUdaValue('orderNo', 'A-1'); p.setUdaValue('due', '2024-01-02'); p.startNewProcess();");
		start(starter.publish());
		IteratorElement[] rows = waitForWorkItems(ListFieldsEnum.LfProcessDefinitionId, childPd, "Wait");
		// Column 7 of the work item row is read as the child instance's id.
		long childId = Long.parseLong(rows[0].values[7].value);
		// Checked before the chooser plan is built, so its choose item matches what the server
		// offers.
		boolean choose = instanceLocksAvailable(childId);

		// The locator matches on the plan, the Wait activity and both data values. The test
		// expects exactly one instance, taken as ids[0].
		Plan chooser = workPlan("var l = new JSProcessLocatorObject(); l.setProcDef('" + childPd + "');"
			+ " l.setActDef('" + w.activityDefinitionId + "'); l.addCorrelationMap('orderNo', 'A-1');"
			+ " l.addCorrelationMap('due', '2024-01-02'); var ids = l.locateProcessInstances();"
			+ " uda.found = ids.length; var pi = new JSProcessInstanceObject(); pi.setProcInst('' + ids[0]);"
			+ " uda.child = pi.getProcInstId(); if (uda.choose) pi.makeChoice(" + w.activityDefinitionId + ", 'done');");
		long piId = start(chooser.data("found", 2, "0").data("child", 4, "0").data("choose", 0, "" + choose).publish());
		waitForWorkItems(ListFieldsEnum.LfProcessInstanceId, piId, "Work");
		assertEquals("1", value(piId, "found"));
		assertEquals(Long.toString(childId), value(piId, "child"));
		// Only when the choice was made does the child reach the closed state.
		if (choose)
			waitForState(childId, ProcessInstanceStatesEnum.PisClosed.value());
	}

	@Test
	public void aFailingScriptPutsTheInstanceIntoError() throws Exception
	{
		// "uda.total = ;" is a syntax error, so the instance goes into error instead of reaching
		// Work.
		long piId = start(workPlan("uda.total = ;").data("total", 2, "0").publish());
		waitForState(piId, ProcessInstanceStatesEnum.PisError.value());
	}
}
