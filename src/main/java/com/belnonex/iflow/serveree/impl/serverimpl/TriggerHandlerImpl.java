package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstanceObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstantiatorObject;
import com.belnonex.iflow.server.impl.jsextension.JSProcessLocatorObject;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;

import java.util.Enumeration;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

/**
 * Stateless session bean behind TriggerHandlerSR: evaluates an external trigger event against
 * the triggers of the published plans. The event names a trigger and gives values:
 * <pre>
 * &lt;TRIGGEREVENT NAME="trigger name"&gt;
 *   &lt;DATA NAME="data item"&gt;value&lt;/DATA&gt;                 (start data of a process)
 *   &lt;CORRELATION NAME="data item"&gt;value&lt;/CORRELATION&gt;   (which waiting instances)
 *   &lt;CHOICE&gt;arrow label&lt;/CHOICE&gt;                          (the choice to make)
 * &lt;/TRIGGEREVENT&gt;
 * </pre>
 * Each trigger of that name that is on fires, through the script host objects: a plan trigger
 * (type 0) starts a process of its plan with the DATA values (JSProcessInstantiatorObject); an
 * activity trigger (type 1) makes the CHOICE on the activity in every instance of its plan that
 * waits there and whose data items equal the CORRELATION values (JSProcessLocatorObject,
 * JSProcessInstanceObject). The work is done under the context "iflowTrigger" and posted with
 * the caller's transaction.
 */
public class TriggerHandlerImpl implements SessionBean, TriggerFiredListener
{
	/** The state of a trigger that fires (that of a new trigger). */
	static final int TRIGGER_ON = 0;
	/** The state of a trigger switched off. */
	static final int TRIGGER_OFF = 1;

	private DebugLog dLog = new DebugLog("TriggerHandler");

	private Vector started;
	private Vector choices;

	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	/**
	 * @throws ServerOperationFailed 10017 for an event that cannot be read, 21031 when no trigger
	 *         has its name, 21059 for a choice trigger event without correlation values, 21039
	 *         for one without a choice
	 */
	public TriggerResult processEventXml(String eventXml) throws ServerOperationFailed
	{
		Element event;
		try {
			event = DOMUtils.convertStringToDom(eventXml);
		}
		catch (Exception e) {
			throw new ServerOperationFailed(10017, e);
		}
		String name = event.getAttribute("NAME");
		if (DebugLog.TRACE_INF)
			dLog.prn("processEventXml(" + name + ")");
		TriggerDefinitionStruct[] triggers;
		DbServiceSR dbs = LookupService.getDbService();
		try {
			triggers = dbs.getTriggerDefinitions(name);
		}
		catch (DbOperationFailed dof) {
			throw new ServerOperationFailed(dof);
		}
		finally {
			LookupService.releaseConnectionLogErrors(dbs);
		}
		if (triggers.length == 0)
			throw new ServerOperationFailed(21031, name);

		started = new Vector();
		choices = new Vector();
		Context cx = Context.enter();
		Vector outer = ElementLocator.beginTouched();
		boolean done = false;
		try {
			Scriptable scope = cx.initStandardObjects(null);
			for (int i = 0; i < triggers.length; i++) {
				if (triggers[i].state != TRIGGER_ON || LookupService.getProcessDefinition(
						triggers[i].processDefinitionId).getAllDetails().state != ProcessDefinitionStatesEnum.Published.value())
					continue;
				if (triggers[i].activityDefinitionId == -1)
					startProcess(triggers[i], event);
				else
					makeChoice(triggers[i], event, scope);
			}
			done = true;
		}
		catch (ServerOperationFailed sof) {
			throw sof;
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(21041, e);
			dLog.prn(0, "processEventXml(" + name + "): " + sof);
			throw sof;
		}
		finally {
			try {
				ElementLocator.endTouched(outer, done);
			}
			finally {
				Context.exit();
			}
		}
		return new TriggerResult(ids(started), ids(choices));
	}

	private void startProcess(TriggerDefinitionStruct trigger, Element event) throws Exception
	{
		JSProcessInstantiatorObject pi = new JSProcessInstantiatorObject();
		pi.addTriggerFiredListener(this);
		pi.jsFunction_setProcDef(Long.toString(trigger.processDefinitionId));
		Enumeration e = DOMUtils.getChildElements(event);
		while (e.hasMoreElements()) {
			Element field = (Element) e.nextElement();
			if (field.getTagName().equals("DATA"))
				pi.jsFunction_setUdaValue(field.getAttribute("NAME"), DOMUtils.textValueOf(field, true));
		}
		pi.jsFunction_startNewProcess();
	}

	private void makeChoice(TriggerDefinitionStruct trigger, Element event, Scriptable scope) throws Exception
	{
		JSProcessLocatorObject locator = new JSProcessLocatorObject();
		locator.setParentScope(scope);
		locator.jsFunction_setProcDef(Long.toString(trigger.processDefinitionId));
		locator.jsFunction_setActDef(Long.toString(trigger.activityDefinitionId));
		String choice = null;
		boolean correlated = false;
		Enumeration e = DOMUtils.getChildElements(event);
		while (e.hasMoreElements()) {
			Element field = (Element) e.nextElement();
			if (field.getTagName().equals("CORRELATION")) {
				locator.jsFunction_addCorrelationMap(field.getAttribute("NAME"), DOMUtils.textValueOf(field, true));
				correlated = true;
			}
			else if (field.getTagName().equals("CHOICE"))
				choice = DOMUtils.textValueOf(field, true);
		}
		if (!correlated)
			throw new ServerOperationFailed(21059, trigger.label);
		if (choice == null) {
			ServerOperationFailed sof = new ServerOperationFailed(21039, "CHOICE");
			sof.setParam(1, trigger.label);
			throw sof;
		}
		Scriptable ids = locator.jsFunction_locateProcessInstances();
		int count = ((Number) ids.get("length", ids)).intValue();
		for (int i = 0; i < count; i++) {
			JSProcessInstanceObject pi = new JSProcessInstanceObject();
			pi.setParentScope(scope);
			pi.addTriggerFiredListener(this);
			pi.jsFunction_setProcInst(Long.toString(((Number) ids.get(i, ids)).longValue()));
			pi.jsFunction_makeChoice(new Double(trigger.activityDefinitionId), choice);
		}
	}

	private static long[] ids(Vector events)
	{
		long[] ids = new long[events.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((TriggerFiredEvent) events.elementAt(i)).getProcessInstanceId();
		return ids;
	}

	public void choiceMade(TriggerFiredEvent evt)
	{
		dLog.prn(2, "trigger: " + evt);
		choices.addElement(evt);
	}

	public void processStarted(TriggerFiredEvent evt)
	{
		dLog.prn(2, "trigger: " + evt);
		started.addElement(evt);
	}
}
