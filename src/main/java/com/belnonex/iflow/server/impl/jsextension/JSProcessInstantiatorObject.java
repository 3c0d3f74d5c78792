package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredEvent;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The <code>JSProcessInstantiatorObject</code> allows the start a new process in the iFlow system.
 * <p>
 * @iflow.api
 */

public class JSProcessInstantiatorObject extends ScriptableObject
{
	/**
	 * Shared by every instance; it must be set before setProcDef or startNewProcess runs.
	 */
	public static ServerEnvServices svcs = null;

	private static String UDA_PROPERTY_NAME = "uda";

	protected ArrayList lstnrs = new ArrayList();					
	BaseProcessDefinitionIntf procDef = null;
	long procDefId = -1;
	ProcessDefinitionStruct procDefStruct = null;
	protected DebugLog dLog = null;	
	/**
	 * Keys are the raw data item names from the process definition, not the sanitized script
	 * property names; put and getUdaValue translate back to these.
	 */
	Hashtable udaValues = new Hashtable();
	Hashtable udaNameMappings = null;
	Hashtable oldUdaNameMappings = null;

	/**
	 * Constructor for the JSProcessInstantiatorObject object
	 */
	public JSProcessInstantiatorObject ()
	{
		dLog = new DebugLog("JSProcessInstantiatorObject");
	}

	/**
	 * Script constructor; only resets the debug log. The process definition is set with setProcDef.
	 * @iflow.api
	 * @param procDefId The process definition id (not used)
	 * @exception Exception thrown if the iFlow System encounters an error.
	 */
	public void jsConstructor(Double procDefId) throws Exception {
		// The argument is ignored, so a new script object carries no definition until setProcDef
		// is called.
		dLog = new DebugLog("JSProcessInstantiatorObject");
	}

	/**
	 * Gets the procDefId attribute of the JSProcessInstantiatorObject object
	 * @iflow.api
	 * @return The procDefId value
	 */
	public Double jsFunction_getProcDefId( ) {
		return new Double(Long.toString(procDefId));
	}
		
	/**
	 * Sets the process definition used by the JSProcessInstantiatorObject object
	 * @iflow.api
	 * @param pdId ProcessDefId
	 * @exception Exception thrown if the iFlow System encounters an error
	 */
	public void jsFunction_setProcDef(String pdId) throws Exception {
		dLog = new DebugLog("JSProcessInstantiatorObject:"+pdId+":");
		procDefId = Long.parseLong(pdId);
		procDef = locateProcessDefinition(procDefId);
		procDefStruct = procDef.getAllDetails();
		// The name mappings are cleared so isValidUda rebuilds them from the new definition, and
		// values set for the previous definition are dropped.
		udaNameMappings = null;
		oldUdaNameMappings = null;
		udaValues.clear();
	}

	/**
	 * Starts a new process with the process definition, that this object was initialized with
	 * @iflow.api
	 * @exception Exception thrown if the iFlow System encounters an error
	 */
	public void jsFunction_startNewProcess() throws Exception
	{
		dLog.prn(2, "startNewProcess()");
		try
		{
			ProcessInstanceAVLElement[] piavl = new ProcessInstanceAVLElement[] {};
			NameValueStruct[] attachments = new NameValueStruct[] {};
			
			// Hashtable order is not defined, so the data items reach the server in no fixed
			// order.
			NameValueStruct[] udaAvl = new NameValueStruct[ udaValues.size() ];

			Enumeration sElements = udaValues.keys();

			int i=0;
			while( sElements.hasMoreElements() )
			{
				        udaAvl [i] = new NameValueStruct();
				String key = (String) sElements.nextElement();
				udaAvl[i].name = key;
				udaAvl[i].ve.value = (String) udaValues.get( key );
				// Looks the type up again at start time; a key that is not in the definition
				// throws error 19503 here and aborts the start.
				udaAvl[i].ve.type = getUdaType(key);
				i++;
			}
			BaseProcessInstanceIntf pi = startProcessWithData(procDef, piavl, udaAvl, attachments);
			fireTriggerFiredEvent(pi.getTWFElementId());
		}
		catch (Exception e)
		{
			dLog.prn(0,"Failed to start a new process.");
			dLog.prn(e);
			throw e;
		}
	}

	/**
	 * Stores the name and associated value in a hashtable. The name should correspond to a process data item.
	 * @iflow.api
	 * @param udaName the property to store
	 * @param value Object value to be stored
	 * @exception Exception if an error occurs
	 */
	public void jsFunction_setUdaValue(String udaName, String value) throws Exception {
		dLog.prn(2, "jsFunction_setUdaValue(Name "+udaName+", Value "+value+")");

		String actValue = value.toString();
		// type 9 is the date type
		if(getUdaType( udaName ) == 9)
		{
			actValue = Utils.getTimeForDateType(value.toString());
		}

		// The name is used as given, with no sanitized name lookup, unlike property assignment
		// through put.
		udaValues.put( udaName, actValue );
	}

	/**
	 * Gets the UDA value
	 * @iflow.api
	 * @param udaName The udaName of the UDA you want to get.
	 * @return value The value the UDA of the specified UDA.
	 * @exception Exception if an error occurs
	 */
	public String jsFunction_getUdaValue( String udaName ) throws Exception
	{
		dLog.prn(2, "jsFunction_getUdaValue(Name:"+udaName+")");
		return (String)udaValues.get( udaName );
	}

	/**
	 * Gets the className attribute of the JSProcessInstantiatorObject object
	 * @iflow.api
	 * @return The className value
	 */
	public String getClassName ( )
	{
		dLog.prn ( 2, "getClassName()" );
		return "JSProcessInstantiatorObject";
	}

	private String getUdaValue(String udaName) throws ServerOperationFailed
	{
		String val = null;
		if(isValidUda(udaName))
		{
			String unSanitizedUdaName = null;
			// The current sanitized form wins; the older form is tried only when the current one
			// does not match.
			if(udaNameMappings.containsKey(udaName))
				unSanitizedUdaName = (String)udaNameMappings.get(udaName);
			else if(oldUdaNameMappings.containsKey(udaName))
				unSanitizedUdaName = (String)oldUdaNameMappings.get(udaName);
			val = (String) udaValues.get(unSanitizedUdaName);
		}
		return val;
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
		dLog.prn(2, "get(name="+udaName+")");
		Object val = null;
		// Returns this object itself, so script.uda.X resolves back to get and put on this same
		// object.
		if (udaName.equals (UDA_PROPERTY_NAME)) {
			val = this;
		}
		else if(procDef != null)
			{
				try
					{
						val = getUdaValue(udaName);
					}
				catch (Exception e)
				{
					// A name that is not a data item throws in isValidUda; the error is swallowed
					// here so ordinary script properties still resolve.
					if(DebugLog.TRACE_INF) {
						dLog.prn(2,"Failed to get value for attribute : "+udaName);
					}
				}				
			}

		if(val != null)
		{
			return val;
		}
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
		dLog.prn(2, "put(name="+udaName+",value="+value+")");

		// A null value has no string form; it is kept as an ordinary script property.
		String actValue = (value == null) ? null : value.toString();
		boolean success = false;
		
		if(!udaName.equals(UDA_PROPERTY_NAME))
			{
				if(procDef != null)
				{
					try
					{
						if(isValidUda(udaName)) {
							dLog.prn(2, udaName + " is a valid uda.");
							String unSanitizedUdaName = null;
							if(udaNameMappings.containsKey(udaName))
								unSanitizedUdaName = (String)udaNameMappings.get(udaName);
							else if(oldUdaNameMappings.containsKey(udaName))
								unSanitizedUdaName = (String)oldUdaNameMappings.get(udaName);

							if(getUdaType( unSanitizedUdaName ) == 9)
							{
								actValue = Utils.getTimeForDateType(value.toString());
							}

							udaValues.put( unSanitizedUdaName, actValue );
							success = true;
						}
					}
					catch (Exception e)
					{
						if(DebugLog.TRACE_INF) {
							dLog.prn(2,"Failed to set value for attribute : "+udaName+" value : "+actValue);
							dLog.prn(e);
						}
					}				
				}
			}

		// Anything that was not stored as a data item, including "uda" itself, is kept as an
		// ordinary script property.
		if(!success)
			super.put(udaName,start,value);
	}

	protected BaseProcessDefinitionIntf locateProcessDefinition(long procDefId) throws ServerOperationFailed
	{
		BaseProcessDefinitionIntf pD = null;
		try
		{
			pD 	= (BaseProcessDefinitionIntf) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, procDefId, svcs.getServerContext());				
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10410, String.valueOf(procDefId));	
			// Failure becomes error 10410 with the definition id; the original exception is
			// neither logged nor chained.
			dLog.prn(0,"locateProcessInstance: "+sof.getMessage());
			throw sof;
		}
		return pD;
	}

	protected BaseProcessInstanceIntf startProcessWithData(BaseProcessDefinitionIntf pDef, ProcessInstanceAVLElement[] piavl, NameValueStruct[] udaAvl, NameValueStruct[] attachments) throws RemoteException,ServerOperationFailed
	{
		BaseProcessInstanceIntf pI = null;
		pI = pDef.startNewProcessWithData(piavl, udaAvl, attachments,svcs.au.getServerInternalContext("iflowTrigger"));
		return pI;
	}

	private int getUdaType(String udaName) throws ServerOperationFailed
	{   
		boolean exists = false;
		int type = -1;

		// An exact, case-sensitive name match; type stays -1 only on the error path below.
		for ( int i = 0; i < procDefStruct.dataset.elements.length; i++)
		{
			String name = new String( procDefStruct.dataset.elements[i].name );
			if(name.equals( udaName ) )
			{
				exists = true;
				type = procDefStruct.dataset.elements[i].type;
				break;
			}
		}

		if (!exists)
		{   
			ServerOperationFailed sof = new ServerOperationFailed(19503);
			sof.setParam(0, udaName);
			sof.setParam(1, procDefStruct.label);
			throw sof;
		}
		return type;
	}

	private Hashtable getUdaNameMappings(ProcessDefinitionStruct procDefStruct) {
		String[] unSanitizedNames = new String[procDefStruct.dataset.elements.length];
		for ( int i = 0; i < procDefStruct.dataset.elements.length; i++)
			unSanitizedNames[i] = new String(procDefStruct.dataset.elements[i].name);
		return UdaNameSanitizer.getReverseLookup(unSanitizedNames);
	}

        /**
         * Builds the lookup with the older sanitizing rules so names written for those rules still
         * resolve.
         */
        private Hashtable getUdaNameMappings_old(ProcessDefinitionStruct procDefStruct) {
		String[] unSanitizedNames = new String[procDefStruct.dataset.elements.length];
		for ( int i = 0; i < procDefStruct.dataset.elements.length; i++)
                    unSanitizedNames[i] = new String(procDefStruct.dataset.elements[i].name);
                return UdaNameSanitizer.getReverseLookup_old(unSanitizedNames);
        }


	private boolean isValidUda(String udaName) throws ServerOperationFailed
	{
		boolean exists = false;

		// Built lazily on first use and reset by setProcDef, so each definition is read at most
		// once.
		if(udaNameMappings == null)
			udaNameMappings = getUdaNameMappings(procDefStruct);

		if(oldUdaNameMappings == null)
			oldUdaNameMappings = getUdaNameMappings_old(procDefStruct);

		if(udaNameMappings.containsKey(udaName))
			exists = true;
		else if(oldUdaNameMappings.containsKey(udaName))
			exists = true;

		// Never returns false; an unknown name always throws error 19503, so callers must catch it
		// instead of testing the result.
		if (!exists) {
			ServerOperationFailed sof = new ServerOperationFailed(19503, udaName);
			sof.setParam(1, procDefStruct.label);
			dLog.prn(2,"isValidUda: "+sof);
			throw sof;
		}
		return exists;
	}
	
	/**
	 * Adds a feature to the TriggerFiredListener 'lstnr' attribute of the JSProcessInstantiatorObject object
	 * @param lstnr The feature to be added to the TriggerFiredListener 'lstnr' attribute
	 */
	public void addTriggerFiredListener(TriggerFiredListener lstnr) 
	{
		if(lstnr!=null)
			lstnrs.add(lstnr);
	}

	/**
	 * Removes the 'lstnr' attribute of the JSProcessInstantiatorObject object
	 * @param lstnr The listener to be removed
	 */
	public void removeTriggerFiredListener(TriggerFiredListener lstnr) 
	{
		if(lstnr!=null)
			lstnrs.remove(lstnr);
	}
	
	private void fireTriggerFiredEvent(long procInstId) 
	{
		if(lstnrs.size()>0)
		{
			TriggerFiredEvent evt = new TriggerFiredEvent(this,procInstId);
			for(Iterator itr = lstnrs.iterator();itr.hasNext();)
			{
				TriggerFiredListener lstnr = (TriggerFiredListener) itr.next();
				lstnr.processStarted(evt);
			}		
		}
	} 

}
