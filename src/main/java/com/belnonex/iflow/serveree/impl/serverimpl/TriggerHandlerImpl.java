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
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
 * <p>
 * A trigger defined in the designer has a definition (see gui.trigger.CacheTriggerDefImpl): it
 * fires only when the event carries, inside TRIGGEREVENT, a document of its event type; the
 * document's fields (XPaths such as /OrderPlaced/amount) give the start data of its data mapping
 * and the correlation values of its correlation, and its choice, when set, is the one made.
 */
public class TriggerHandlerImpl implements SessionBean, TriggerFiredListener
{
	/** The state of a trigger that fires (that of a new trigger). */
	static final int TRIGGER_ON = 0;
	/** The state of a trigger switched off. */
	static final int TRIGGER_OFF = 1;

	private DebugLog dLog = new DebugLog("TriggerHandler");

	/**
	 * Filled by processStarted and choiceMade while processEventXml runs, and reset at the start
	 * of each call. They hold only the latest call's events.
	 */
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
		XPath xp = XPathFactory.newInstance().newXPath();
		Context cx = Context.enter();
		// endTouched gets done=false when any trigger failed, including one that fails after
		// earlier triggers have fired.
		Vector outer = ElementLocator.beginTouched();
		boolean done = false;
		try {
			Scriptable scope = cx.initStandardObjects(null);
			for (int i = 0; i < triggers.length; i++) {
				// Triggers that are switched off, or whose plan is not published, are skipped
				// without an error.
				if (triggers[i].state != TRIGGER_ON || LookupService.getProcessDefinition(
						triggers[i].processDefinitionId).getAllDetails().state != ProcessDefinitionStatesEnum.Published.value())
					continue;
				Element def = (triggers[i].definition == null || triggers[i].definition.trim().length() == 0)
					? null : DOMUtils.convertStringToDom(triggers[i].definition);
				// Without a definition, or with an empty event XPath, a trigger fires on its name
				// alone. Otherwise the XPath must be true on the event.
				if (def != null && def.getAttribute("event").length() > 0
						&& !(Boolean) xp.evaluate(def.getAttribute("event"), event, XPathConstants.BOOLEAN))
					continue;
				// An activity id of -1 marks a plan trigger. Any other id is an activity trigger.
				if (triggers[i].activityDefinitionId == -1)
					startProcess(triggers[i], event, mapped(xp, def, "DataMapping", event));
				else
					makeChoice(triggers[i], event, scope, mapped(xp, def, "Correlation", event),
						def == null ? "" : xp.evaluate("Choice/@arrow", def));
			}
			done = true;
		}
		catch (ServerOperationFailed sof) {
			// Rethrown as is, so the codes from makeChoice reach the caller. Other failures are
			// wrapped as 21041.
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
				// Runs even when endTouched throws, so every Context.enter has its exit.
				Context.exit();
			}
		}
		return new TriggerResult(ids(started), ids(choices));
	}

	/** The rows of the definition's part as {data item, value of the event's field}; none without a definition. */
	private static Vector mapped(XPath xp, Element def, String part, Element event) throws Exception
	{
		Vector rows = new Vector();
		// Each field XPath is appended to the event's root tag. A field "/OrderPlaced/amount"
		// becomes "/TRIGGEREVENT/OrderPlaced/amount". A field the event lacks evaluates to "".
		NodeList maps = (def == null) ? null : (NodeList) xp.evaluate(part + "/Map", def, XPathConstants.NODESET);
		for (int i = 0; maps != null && i < maps.getLength(); i++) {
			Element map = (Element) maps.item(i);
			rows.addElement(new String[] {map.getAttribute("uda"),
				xp.evaluate("/" + event.getTagName() + map.getAttribute("field"), event)});
		}
		return rows;
	}

	private void startProcess(TriggerDefinitionStruct trigger, Element event, Vector data) throws Exception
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
		// The definition's mapped values are set after the event's DATA values.
		for (int i = 0; i < data.size(); i++)
			pi.jsFunction_setUdaValue(((String[]) data.elementAt(i))[0], ((String[]) data.elementAt(i))[1]);
		pi.jsFunction_startNewProcess();
	}

	private void makeChoice(TriggerDefinitionStruct trigger, Element event, Scriptable scope, Vector correlation,
		String defChoice) throws Exception
	{
		JSProcessLocatorObject locator = new JSProcessLocatorObject();
		locator.setParentScope(scope);
		locator.jsFunction_setProcDef(Long.toString(trigger.processDefinitionId));
		locator.jsFunction_setActDef(Long.toString(trigger.activityDefinitionId));
		// A choice set in the definition wins. The event's CHOICE is read only when the definition
		// gives none.
		String choice = (defChoice.length() > 0) ? defChoice : null;
		// Correlation rows from the definition count, so the event need not carry CORRELATION
		// elements.
		boolean correlated = !correlation.isEmpty();
		for (int i = 0; i < correlation.size(); i++)
			locator.jsFunction_addCorrelationMap(((String[]) correlation.elementAt(i))[0], ((String[]) correlation.elementAt(i))[1]);
		Enumeration e = DOMUtils.getChildElements(event);
		while (e.hasMoreElements()) {
			Element field = (Element) e.nextElement();
			if (field.getTagName().equals("CORRELATION")) {
				locator.jsFunction_addCorrelationMap(field.getAttribute("NAME"), DOMUtils.textValueOf(field, true));
				correlated = true;
			}
			else if (field.getTagName().equals("CHOICE") && defChoice.length() == 0)
				choice = DOMUtils.textValueOf(field, true);
		}
		// An activity trigger needs correlation values from either the definition or the event.
		if (!correlated)
			throw new ServerOperationFailed(21059, trigger.label);
		if (choice == null) {
			ServerOperationFailed sof = new ServerOperationFailed(21039, "CHOICE");
			sof.setParam(1, trigger.label);
			throw sof;
		}
		Scriptable ids = locator.jsFunction_locateProcessInstances();
		// The located ids come back as a script array, so the length and each id are read as
		// Numbers.
		int count = ((Number) ids.get("length", ids)).intValue();
		for (int i = 0; i < count; i++) {
			JSProcessInstanceObject pi = new JSProcessInstanceObject();
			pi.setParentScope(scope);
			pi.addTriggerFiredListener(this);
			pi.jsFunction_setProcInst(Long.toString(((Number) ids.get(i, ids)).longValue()));
			pi.jsFunction_makeChoice(new Double(trigger.activityDefinitionId), choice);
		}
	}

	/**
	 * The ids are kept in the order the events fired.
	 */
	private static long[] ids(Vector events)
	{
		long[] ids = new long[events.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((TriggerFiredEvent) events.elementAt(i)).getProcessInstanceId();
		return ids;
	}

	/**
	 * Called by the host objects this bean registered with, once for each choice made.
	 */
	public void choiceMade(TriggerFiredEvent evt)
	{
		dLog.prn(2, "trigger: " + evt);
		choices.addElement(evt);
	}

	/**
	 * Called by the instantiator once for each process it starts.
	 */
	public void processStarted(TriggerFiredEvent evt)
	{
		dLog.prn(2, "trigger: " + evt);
		started.addElement(evt);
	}
}
