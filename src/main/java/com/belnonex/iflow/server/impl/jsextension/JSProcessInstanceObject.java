package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.serveree.impl.serverimpl.IdlEnumToDBFieldName;

import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The JSProcessInstanceObject encapsulates an iFlow process instance. This class allows
 * developers to manipulate the process instance without going through a workitem.
 * <p>
 * The extensions include;
 * <ul>
 * <li>getProcInstId</li>
 * <li>setProcInst</li>
 * <li>makeChoice</li>
 * </ul> 
 * @iflow.api 
 */
public class JSProcessInstanceObject extends ScriptableObject {
	/**
	 * Shared by every instance; it must be set before setProcInst or makeChoice runs, because
	 * locateProcessInstance and getServerInternalContext read its members.
	 */
	public static ServerEnvServices svcs = null;
	protected ArrayList lstnrs = new ArrayList();

	private static String UDA_PROPERTY_NAME = "uda";

	protected BaseProcessInstanceIntf procInst=null;
	long procInstId=-1;
	/**
	 * Stays null until setProcInst runs, so reading "uda" before then falls through to the
	 * ordinary script property lookup.
	 */
	JSUDAObject udaObject = null;

	protected DebugLog dLog;

	/**
	 * Constructor for the JSProcessInstanceObject object
	 */
	public JSProcessInstanceObject() {
		dLog = new DebugLog("JSProcessInstanceObject");
		dLog.prn(2, "JSProcessInstanceObject()");
	}

	/**
	 * Initializes this object with data
	 * @param processInstanceId the process instance for which this API is being called
	 * @exception Exception thrown if the iFlow System encounters an error.
	 */
	private void initialize(Double processInstanceId) throws Exception
	{
		dLog.prn(2, "initialize()");
		
		// Truncates toward zero, so a fractional id such as 12.9 becomes 12.
		procInstId = processInstanceId.longValue();
		procInst = locateProcessInstance(procInstId);
		// The -1 passed here is not tied to any activity; the UDA object gets its enactment
		// context from the process instance alone.
		ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst,-1);
		udaObject = new JSUDAObject();
		// JSUDAObject wraps date and decimal values in this scope.
		udaObject.setParentScope(getParentScope());
		udaObject.setEnactmentContext(new LegacyIEC(sec));		
	}

	/**
	 * Gets the procInstId attribute of the JSProcessInstanceObject object
	 * @iflow.api
	 * @return The procInstId value
	 */
	public Double jsFunction_getProcInstId() {
		dLog.prn(2, "jsFunction_getProcInstId()");
		// Goes through the decimal string of the long, so an id of 42 comes back as 42.0.
		return new Double(Long.toString(procInstId));

	}
	/**
	 * Sets the procInst attribute of the JSProcessInstanceObject object
	 * @iflow.api
	 * @param procInstId the new process instance id
	 * @exception Exception thrown if the iFlow System encounters an error.
	 */
	public void jsFunction_setProcInst(String procInstId) throws Exception
	{
		dLog.prn(2, "jsFunction_setProcInst("+procInstId+")");
		// Throws NumberFormatException when the text is not numeric; the id is parsed as a double
		// and then truncated by initialize.
		initialize(new Double(procInstId));
	}

	/**
	 * Makes a choice when a trigger node is encountered in a process definition.
	 * @iflow.api
	 * @param actDefId The activity definition id of the trigger node
	 * @param choiceName The choice to make
	 * @exception Exception thrown if the iFlow System encounters an error.
	 */
	public void jsFunction_makeChoice(Double actDefId, String choiceName) throws Exception
	{
		dLog.prn(2, "jsFunction_makeChoice(actDefId = " + actDefId +", choiceName=:"+choiceName+":");

		try
		{
			// Requires setProcInst to have run first, since procInst is null until then.
			ProcessInstanceStruct piStruct = procInst.getAllDetails(null);		

			long actDefIdPrim = actDefId.longValue();
			// The lookups run in order because each one needs the id found by the previous step:
			// definition id to activity instance, then to work item and the chosen arrow.
			long actInstId = getActInstId(actDefIdPrim, piStruct);		
			long workItemId = getWorkItemId(actDefIdPrim, actInstId);		
			long arrowInstId = getArrowInstId(actInstId, choiceName);
			dLog.prn(2, "Data for makeChoice, workItemId = "+workItemId+", actInstId = "+actInstId+", arrowInstId = "+arrowInstId);
			// A pending edit lock is committed with the fresh details before the choice is made,
			// so the choice runs against committed data.
			if(procInst.isLockedForEdit(null)){
				ProcessEditStruct pes = new ProcessEditStruct();
				pes.procInstStruct = piStruct;
				pes.dataSetModified = true;
				procInst.commitEditForEnactment(null, pes);
			}
			procInst.connectormakeChoice(workItemId, actInstId, arrowInstId, getServerInternalContext("iflowTrigger"));	
			// Listeners are told only after connectormakeChoice returns normally; a failure skips
			// them and is logged and rethrown.
			fireTriggerFiredEvent(piStruct.processInstanceId,actInstId,choiceName);
		}
		catch (Exception e)
		{
			dLog.prn(0,"Failed to make choice.");
			dLog.prn(e);
			throw e;
		}
	}
	
	protected String getServerInternalContext(String contextName) throws ServerOperationFailed{
		return svcs.au.getServerInternalContext(contextName);
	}

	/**
	 * Gets the className attribute of the JSProcessInstanceObject object
	 * @iflow.api
	 * @return The className value
	 */
	public String getClassName()
	{
		dLog.prn(2, "getClassName()");
		return "JSProcessInstanceObject";
	}

	/**
	 * Gets the values of the properties
	 * @iflow.api
	 * @param udaName the property name
	 * @param start first object value
	 * @return The object value of the specified property
	 */
	public Object get(String udaName,Scriptable start)
	{
		dLog.prn(2, "get(Name "+udaName+")");
		Object val = null;
		// Only the name "uda" is intercepted; every other name goes to the ordinary
		// ScriptableObject storage.
		if (udaName.equals (UDA_PROPERTY_NAME))
			val = udaObject;
		
		if(val != null)
			return val;
		
		return super.get(udaName,start);
	}

	/**
	 * Sets properties values
	 * @iflow.api
	 * @param udaName property name
	 * @param start first value
	 * @param value object value to be set
	 */
	public void put(String udaName,Scriptable start,Object value)
	{
		dLog.prn(2, "put(Name "+udaName+" Value "+value+")");
		super.put(udaName,start,value);
	}
	
	
	private long getArrowInstId(long actInstId, String arrowLabel) throws Exception
	{	
		dLog.prn(2, "getArrowInstId(actDefId = " + actInstId +", arrowLabel=:"+arrowLabel+":)");

		long arrowInstId = -1;

		ArrowInstanceStruct []arrowInsts = procInst.getChoiceArrowInstances(actInstId, null);

		// Matching is on the exact label text, case included; the first match wins, and a null
		// label on any arrow ahead of the match throws NullPointerException.
		for (int i = 0; i < arrowInsts.length; i++)
			if (arrowInsts[i].label.equals(arrowLabel))
			{
				arrowInstId = arrowInsts[i].arrowInstanceId;
				break;
			}

		// The -1 sentinel assumes a real arrow instance id is never -1.
		if (arrowInstId == -1)
		{
			dLog.prn(0,"Failed to find arrow instance id for activity instance id "+actInstId);
			throw new Exception("Failed to find arrow instance id for activity instance id "+actInstId);
		}

		return arrowInstId;
	}

	private long getActInstId(long actDefId, ProcessInstanceStruct piStruct) throws Exception
	{
		// need to loop through the piStruct and compare actDefIds
		dLog.prn(2, "getActInstId()");

		long actInstId = -1;

		//Getting actInstId
		for (int i = 0; i < piStruct.activities.length; i++)
		{
			if (piStruct.activities[i].getActivityDefinitionId() == actDefId)
			{
				dLog.prn(2, "Found activity instance id : "+piStruct.activities[i].getActivityInstanceId()+" for activity definition id : "+actDefId);
				actInstId = piStruct.activities[i].getActivityInstanceId();
				break;
			}
		}

		if (actInstId == -1)
		{
			dLog.prn(0,"Failed to find activity instance id for activity definition id "+actDefId);
			throw new Exception("Failed to find activity instance id for activity definition id "+actDefId);
		}

		return actInstId;
	}


	private long getWorkItemId(long actDefId, long actInstId) throws Exception
	{
		dLog.prn(2, "getWorkItemId()");

		//strings
		String dbObjects = "WorkItemListView";
		TWFElementTypeEnum twfElemType = TWFElementTypeEnum.ListFieldsEnum;

		//search criteria
		CriteriaStruct []dbSelect = null;
		dbSelect = new CriteriaStruct[1];
		dbSelect[0] = new CriteriaStruct();
		// The CriteriaStruct selection and the TWFFilter below describe the same condition,
		// activity instance id equals actInstId, one by database field name and one by enum id;
		// keep them in step.
		dbSelect[0].field = getFieldName(twfElemType, ListFieldsEnum.LfWorkItemActivityInstanceId.value());
		dbSelect[0].sqlOperator = "=";
		dbSelect[0].value = Long.toString(actInstId);

		dLog.prn(2, "dbSelect[0] = "+dbSelect[0].toString());

		//search project
		String []dbProject = new String[1];
		dbProject[0] = getFieldName(twfElemType, ListFieldsEnum.LfWorkItemId.value());
		dLog.prn(2, "dbProject[0] = "+dbProject[0]);

		//search order by
		OrderByStruct []dbOrderBy = new OrderByStruct[0];

		//search filter
		TWFFilter filter = new TWFFilter();
		filter.select = new SelectElement[1];
		filter.select[0] = new SelectElement();
		filter.select[0].fieldId = ListFieldsEnum.LfWorkItemActivityInstanceId.value();
		filter.select[0].operation = dbSelect[0].sqlOperator;
		filter.select[0].value = dbSelect[0].value;

		filter.project = new int[1];
		filter.project[0] = ListFieldsEnum.LfWorkItemId.value();

		filter.orderBy = new OrderByElement[0];

		//create iterator
		TWFElementIterator iter = getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);

		//Get element
		IteratorElement []iterElems = null;

		//get workitem id
		iterElems = iter.getNextN(1);

		// An empty result is not checked; with no matching work item the indexing below fails with
		// a runtime exception and not a descriptive error.
		dLog.prn(2, "Workitem Id : "+iterElems[0].values[0].value);
		return (new Long(iterElems[0].values[0].value)).longValue();
	}

	protected BaseProcessInstanceIntf locateProcessInstance(long processInstanceId) throws ServerOperationFailed
	{
		BaseProcessInstanceIntf pI = null;
		try
		{
			pI 	= (BaseProcessInstanceIntf) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, processInstanceId, svcs.getServerContext());				
		}
		catch (Exception e)
		{
			// Any lookup failure is reported as error 10409 carrying the id, and the original
			// exception is only logged.
			ServerOperationFailed sof = new ServerOperationFailed(10409, Long.toString(processInstanceId));	
			dLog.prn(0,"locateProcessInstance: "+sof.getMessage());
			dLog.prn(e);
			throw sof;
		}
		return pI;
	}

	protected TWFElementIterator getElementIterator(String dbObjects, CriteriaStruct []dbSelect, String []dbProject, OrderByStruct []dbOrderBy,TWFFilter filter) throws ServerOperationFailed
	{
		return TransportFactory.createElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
	}	

	protected String getFieldName(TWFElementTypeEnum elementTypeEnum, int fieldEnum) throws ServerOperationFailed
	{
		return IdlEnumToDBFieldName.getFieldName(elementTypeEnum,fieldEnum);
	}
			
	/**
	 * Adds a feature to the TriggerFiredListener 'lstnr' attribute of the JSProcessInstanceObject object
	 * @param lstnr The feature to be added to the TriggerFiredListener 'lstnr' attribute
	 */
	public void addTriggerFiredListener(TriggerFiredListener lstnr) 
	{
		// Null listeners are ignored, so firing never meets a null entry; adding the same listener
		// twice notifies it twice.
		if(lstnr!=null)
			lstnrs.add(lstnr);
	}

	/**
	 * Removes the 'lstnr' attribute of the JSProcessInstanceObject object
	 * @param lstnr the listener to be removed
	 */
	public void removeTriggerFiredListener(TriggerFiredListener lstnr) 
	{
		if(lstnr!=null)
		{
			lstnrs.remove(lstnr);
		}
	}
	
	/**
	 * Notifies when a choice is made 
	 * @param procInstId the process instance in which the choice is made
	 * @param activityInstanceId the activity instance
	 * @param choice the choice instance
	 */
	private void fireTriggerFiredEvent(long procInstId, long activityInstanceId, String choice) 
	{
		// The event object is built only when someone is listening, and listeners are called in
		// the order they were added.
		if(lstnrs.size()>0)
		{
			TriggerFiredEvent evt = new TriggerFiredEvent(this,procInstId,activityInstanceId,choice);
			for(Iterator itr = lstnrs.iterator();itr.hasNext();)
			{
				TriggerFiredListener lstnr = (TriggerFiredListener) itr.next();
				lstnr.choiceMade(evt);
			}		
		}
	} 
}
