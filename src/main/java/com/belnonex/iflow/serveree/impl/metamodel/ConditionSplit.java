package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;


/**
 * Class for representing a ConditionSplit
 */
public class ConditionSplit extends ActivityType
{
    // debug/trace log
    private DebugLog dLog = new DebugLog("ConditionSplit");

    // lookup service reference
    private LookupService ls;

    public ConditionSplit(String label, int activityTypeValue, String description, boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript)
	{
        super(label, activityTypeValue, description, hasWorkItem, hasBodyScript, hasEpilogScript);
    }

    /**
     * Handles the activation of an instance of this class.
     *
     * @param event <TWFEvent> event from the Event Queue, carrying the Process instance.
     * @param dbConnection <DbServiceSR> database connection to enable reading and writing to the engine's
     *           runtime database.
     *
     * @return <EventSet> the events and notifications produced by this activity activation.
     *
     * @throws <ServerOperationFailed> Thrown for any reason for failure on the operation.
    */
    public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("handleEvent(event, dbConnection)");

        EventSet enactmentResult = new EventSet();
        ProcessInstanceER procInst = null;
        ProcessDefinitionStruct procDefStruct = null;
        ActivityInstanceStruct actInst = null;
        ArrowInstanceStruct[] expts = null;
        int i = -1;

    	try
	    {
            procInst = event.procInst;
    	    actInst = procInst.getActivityInstance(event.consumerId);
            procDefStruct = dbConnection.getProcessDefinition(procInst.getProcDefId());
    	    if (actInst == null)
	        {
        			throw new ServerOperationFailed(10215);
	        }

    		// get Arrow expectations, and check whether this event fits one of them
	        expts = procInst.getExpectations(actInst.getActivityInstanceId());

    		// Finds the expectation whose label equals the event type; on no match i ends at
    		// expts.length, which the state switch below tests instead of a flag.
    		for (i=0; i<expts.length && !event.eventType.equals(expts[i].label); i++);

    		// here, either the event has matched an expectation (at pos i in expectation table),
    		// or i == expts.length

            // handle the different current states of this activity
    	    switch (actInst.getState())
    	    {
        		case 0 :
        		case 5 :
        			// In states 0 and 5 an unexpected event is rejected, except "__EditActivate",
        			// which is let through even though it matches no expectation.
        			if (i >= expts.length && !event.eventType.equals("__EditActivate"))
        		    {
        				ServerOperationFailed sof = new ServerOperationFailed(10456);
        				sof.setParam(0, "Illegal event: " + event.eventType);
        				sof.setParam(1, "ActivityInstance : " + actInst.toString());
        				throw sof;
        		    }

        			// get the ActivityDefinition from the repository (need it for code)
		            ActivityDefinitionStruct actDef = null;

                    actDef = dbConnection.getActivityDefinition(actInst.getActivityDefinitionId());

					// make context for code execution
				    ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());

					// now execute the body code if any
					if (isComplexCondition(procInst, actDef))
                    {
                        // condition attribute is "__condition": java actions run before the script
                        if (ActivityFlags.hasBodyJAction(actInst.getFlags()))
                        {
                            JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec);
                        }

                        if (ActivityFlags.hasBodyScript(actInst.getFlags()))
                        {
                            sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
                        }
                    }
					else
                    {
                        // plain condition attribute: script runs before the java actions
                        if (ActivityFlags.hasBodyScript(actInst.getFlags()))
                        {
                            sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
                        }
                        if (ActivityFlags.hasBodyJAction(actInst.getFlags()))
                        {
                            JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec);
                        }
                    }

                    ConditionSplitDPD privateData = null;

                    // Any failure from here on (bad private data, no matching branch, arrow
                    // handling) is caught below and turns into an "__Abort" of the whole process
                    // instance rather than an exception to the caller.
                    try
                    {
                        // query private data from the ActivityDefinition
				        privateData = (ConditionSplitDPD) ConditionSplitDPD.convertFromXML(new String(actDef.privateData, "UTF-8"));

                        String branch = evaluateBranches(privateData, procInst);

                        if (branch == null)
                        {
			                ServerOperationFailed sof = new ServerOperationFailed(10214, "No Arrows found after evaluating branches");
                            throw sof;
                        }

                        // branch is now a label of an ArrowDefinition.

                        long arwInstId = -1L;
                        long arwDefId = -1L;

                        boolean foundArrow = false;

                        // take the first outgoing arrow of this activity whose label matches the branch
                        for (int x=0 ; x<procDefStruct.arrowDefinitions.length ; x++)
                        {
                            // Only arrows that leave this activity count; an arrow elsewhere in
                            // the process with the same label is ignored, and the first match in
                            // definition order wins.
                            if (procDefStruct.arrowDefinitions[x].label.equals(branch) && procDefStruct.arrowDefinitions[x].srcActivityDefinitionId == actDef.activityDefinitionId)
        			        {
                                arwDefId = procDefStruct.arrowDefinitions[x].arrowDefinitionId;
                                foundArrow = true;
                                break;
        			        }
                        }

                        // If no arrow matched, arwDefId is still -1 here, yet the arrow lookup and
                        // the "__Activate" event below still run before the foundArrow check
                        // throws.
                        arwInstId = procInst.getArrowInstanceId(arwDefId);

                        TWFEvent evt = new TWFEvent();

                        evt.eventType = "__Activate";
                        evt.eventCode = 0;
                        evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                        evt.timeStamp = new Date().getTime();
                        evt.responsible = "__process";
                        evt.isHandled = 0;
                        evt.producerType = WFElement.METATYPE_ACTIVITY;
                        evt.producerId = event.consumerId;
                        evt.consumerType = WFElement.METATYPE_ARROW ;
                        evt.consumerId = arwInstId ;
                        evt.processInstanceId = event.processInstanceId ;
                        evt.procInst = event.procInst ;
                        evt.inTxn = actInst.isInTxn();

                        ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true);

                        arrwType.handleEvent(evt, dbConnection, enactmentResult);

                        // Records the arrow instance as modified so the caller persists the change
                        // made by the arrow's handleEvent.
                        enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId));

                        // no outgoing arrow matches the branch label, so no arrow will trigger
                        if (!foundArrow)
                        {
                            throw new ServerOperationFailed(10214, "No valid Arrows found : "+branch);
                        }
                    }
				    catch(Exception e)
                    {
                        // abort the process instance
                        dLog.prn(0, "handleEvent: "+ e);
                        TWFEvent evt = new TWFEvent();

                        // A history id is drawn before the abort event is built, because the same
                        // event is written as the history entry further down.
                        evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbConnection);
                        evt.eventType = "__Abort";
                        evt.eventCode = 0;
                        evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                        evt.timeStamp = new Date().getTime();
                        evt.responsible = "__process";
                        evt.isHandled = 0;
                        evt.producerType = WFElement.METATYPE_ACTIVITY;
                        evt.producerId = event.consumerId ;
                        evt.consumerType = WFElement.METATYPE_PROCESS ;
                        evt.consumerId = event.processInstanceId ;
                        evt.processInstanceId = event.processInstanceId;

                        evt.updateDBObj();

                        enactmentResult.addEnactmentEvent(evt);

                        // create a history entry
                        dbConnection.createHistory( evt.getDBObj() );

                        // The triggering event is marked handled even on abort, so it is not
                        // delivered again; the epilog and state change below are skipped by the
                        // early return.
                        event.isHandled = 1;

                        // Done
                        return enactmentResult;
                    }

					// have executed any code here, now execute epilog code, change state
	        	    if (ActivityFlags.hasEpilogScript(actInst.getFlags()))
		            {
        				// The epilog runs only after a branch was chosen and its arrow activated,
        				// so epilog code cannot change which branch is taken.
        				sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
		            }

			        if (ActivityFlags.hasEpilogJAction(actInst.getFlags()))
            		{
            			JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec);
			        }

                    // Mark the event as handled
					event.isHandled = 1;

					// Set the activity instance state to 5
				    procInst.setActivityState(event.consumerId, 5);

					NotificationInfo ni = new NotificationInfo();
					AINotificationData aind = new AINotificationData();

					aind.eventType = NotificationTypeEnum.StateChange.value();
					aind.eventClass = NotificationClassEnum.ActivityInstance.value();
					aind.activityInstanceId = actInst.getActivityInstanceId();
					aind.processInstanceId = actInst.getProcessInstanceId();
					aind.activityInstanceState = 5L;
					ni.data = aind;
					enactmentResult.addNotificationEvent(ni);

					break;

			    default:
        			// any other state cannot be handled here
		        	throw new ServerOperationFailed(10080);
	    	}
    	}
	    catch (Exception e)
    	{
        	// Every exception, including the ServerOperationFailed thrown above, is wrapped in a
        	// new 10456 failure, so callers see only that code with the cause attached.
        	ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "handleEvent: "+ sof);
            throw sof;

        }

        return enactmentResult;
    }


	public int getMetaType()
    {
    	return WFElement.METATYPE_ACTIVITY.value();
    }


	public int getType()
    {
    	return getActivityType().value();
    }

	/**
	 * getType therefore also returns the ActivityNode value for this class.
	 */
	public com.belnonex.iflow.server.dataobjects.ActivityTypeEnum getActivityType()
	{
		// reported as ActivityNode rather than ConditionSplit
		return ActivityTypeEnum.ActivityNode;
	}
	

	/**
	 * Evaluates a set of conditionsplit branches to determine which outgoing arrow label to use.
	 * @param privateData <ConditionSplitDPD> the ConditionDPD structure from the ActivityDefinition
	 * @param procInst <ProcessInstanceER> The Process Instance in which the ConditionSplitActivity is being enacted
	 * @return <String> The label of the arrow to propagate the __Activate event across, or null if none matches.
	 * @throws <ServerOperationFailed>
	 */
	public String evaluateBranches(ConditionSplitDPD privateData, ProcessInstanceER procInst) throws ServerOperationFailed
	{
		//Declare variables
		NameValueSet nvs = null;
		NameValueStruct nve = null;

		//Read the process instance DataSet into a NameValueSet
		try{
			// The data set is read fresh, so values set by body code just before this call are
			// seen.
			nvs = NameValueSet.convertFromByteArray(procInst.getDataSetValue());
			//Get name-value pair with a name = to that set in the privateData
			nve = nvs.get(privateData.getConditionAttribute());
		}
		catch(Exception e){
			ServerOperationFailed sof = new ServerOperationFailed(10070, e);
			dLog.prn(0, "evaluateBranches: "+ sof);
			throw sof;
		}

		//Get Branch information from privateData
		Vector branches = privateData.getAllBranchInfos();
		ConditionSplitBranchInfo branchInfo = null;
		String defaultBranchLabel = null;


		//Iterate through the vector of branch infos comparing to see if they match the current 'nve'
		for(int i=0;i<branches.size();i++){
			//Get Branch[i]
			branchInfo = (ConditionSplitBranchInfo)branches.elementAt(i);

			//Switch on the variant type of the attribute value;
			//the inner switches are on the numeric comparison operator value
			if(nve != null){
				switch(nve.ve.type){
				case (byte)0:
					//compare as boolean
					boolean branchBool = false;
					if(branchInfo.comparisionValue instanceof Boolean)
					{
						branchBool = ((Boolean)branchInfo.comparisionValue).booleanValue();
					}
					else
					{
						// A comparison value stored as text counts as true only for "true" in any
						// letter case; anything else is false.
						branchBool = ((String)branchInfo.comparisionValue).equalsIgnoreCase("true");
					}
					// The attribute text turns to true only for "true" ignoring case, so a
					// malformed value is treated as false, not as an error.
					boolean attribBool = new Boolean(nve.ve.value).booleanValue();
					switch(branchInfo.comparisionOperandValue){
						case 0: 
							if(attribBool == branchBool){
								return branchInfo.arrowLabel;
								}
							break;
						case 1:
							if(attribBool != branchBool)
								{
									return branchInfo.arrowLabel;
								}
							break;
					}
				break;
				
			case (byte)1:
					// A comparison value that is not a String makes this type match nothing.
					if(branchInfo.comparisionValue instanceof String)
					{
						String branchStr = (String)branchInfo.comparisionValue;
						int compareToVal = 0;
	
						// The attribute is compared with String.compareTo, which orders by UTF-16
						// code units and is case sensitive: "B" sorts before "a". Operators 3 and
						// 5 match only when the two strings are equal.
						compareToVal = nve.ve.value.compareTo(branchStr);
	
						switch(branchInfo.comparisionOperandValue){
						case 0: 
						case 3:
						case 5:
							if(compareToVal == 0){
								return branchInfo.arrowLabel;
							}
							break;
						case 1:
							if(compareToVal != 0)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 2:
							if(compareToVal < 0)
				            {
								return branchInfo.arrowLabel;
							}
							break;
						case 4:
							if(compareToVal > 0)
							{
								return branchInfo.arrowLabel;
							}
						}
					}
					break;
				
			case (byte)2:
				int branchInt = 0;
				if(branchInfo.comparisionValue instanceof Integer)
				{
					branchInt = ((Integer)branchInfo.comparisionValue).intValue();
				}
				else
				{
					// A non-numeric comparison or attribute value throws NumberFormatException,
					// which escapes this method and aborts the process instance.
					branchInt = Integer.parseInt((String)branchInfo.comparisionValue);
				}
				int attribInt = Integer.parseInt(nve.ve.value);
				switch(branchInfo.comparisionOperandValue){
					case 0: 
						if(attribInt == branchInt){
							return branchInfo.arrowLabel;
						}
						break;
					case 1:
						if(attribInt != branchInt)
						{
							return branchInfo.arrowLabel;
						}
						break;
					case 2:
						if(attribInt < branchInt)
							{
								return branchInfo.arrowLabel;
							}
						break;
					case 3:
						if(attribInt <= branchInt)
							{
								return branchInfo.arrowLabel;
							}
						break;
					case 4:
						if(attribInt > branchInt)
							{
								return branchInfo.arrowLabel;
							}
						break;
					case 5:
						if(attribInt >= branchInt)
							{
								return branchInfo.arrowLabel;
							}
						break;
					}
				break;
			case (byte)3:
					float branchFloat = 0;
					if(branchInfo.comparisionValue instanceof Float)
					{
						branchFloat = ((Float)branchInfo.comparisionValue).floatValue();
					}
					else
					{
						branchFloat = new Float((String)branchInfo.comparisionValue).floatValue();
					}
					float attribFloat = new Float(nve.ve.value).floatValue();
					switch(branchInfo.comparisionOperandValue){
						case 0: 
							// Exact float equality: "0.1" parsed on both sides matches, but values
							// rounded differently by earlier scripts may not.
							if(attribFloat == branchFloat){
								return branchInfo.arrowLabel;
							}
							break;
						case 1:
							if(attribFloat != branchFloat)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 2:
							if(attribFloat < branchFloat)
								{
									return branchInfo.arrowLabel;
								}
							break;
						case 3:
							if(attribFloat <= branchFloat)
								{
									return branchInfo.arrowLabel;
								}
							break;
						case 4:
							if(attribFloat > branchFloat)
								{
									return branchInfo.arrowLabel;
								}
							break;
						case 5:
							if(attribFloat >= branchFloat)
								{
									return branchInfo.arrowLabel;
								}
							break;
						}
				break;
			
			case (byte)4:
					long branchLong = 0;
					if(branchInfo.comparisionValue instanceof Long)
					{
						branchLong = ((Long)branchInfo.comparisionValue).longValue();
					}
					else
					{
						branchLong = Long.parseLong((String)branchInfo.comparisionValue);
					}
					long attribLong = Long.parseLong(nve.ve.value);
					switch(branchInfo.comparisionOperandValue){
						case 0: 
							if(attribLong == branchLong){
								return branchInfo.arrowLabel;
							}
							break;
						case 1:
							if(attribLong != branchLong)
								{
									return branchInfo.arrowLabel;
								}
							break;
						case 2:
							if(attribLong < branchLong)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 3:
							if(attribLong <= branchLong)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 4:
							if(attribLong > branchLong)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 5:
							if(attribLong >= branchLong)
							{
								return branchInfo.arrowLabel;
							}
						}
			break;
			
			case (byte)8:
					BigDecimal branchBigD;
					BigDecimal attribBigD;
					int compareToVal = 0;
	
					if(branchInfo.comparisionValue instanceof BigDecimal)
					{
						branchBigD = (BigDecimal)branchInfo.comparisionValue;
					}
					else
					{
						branchBigD = new BigDecimal((String)branchInfo.comparisionValue);
					}
					
					attribBigD = new BigDecimal(nve.ve.value);
	
					// BigDecimal compareTo ignores scale, so 2.0 and 2.00 compare equal here.
					compareToVal = attribBigD.compareTo(branchBigD);
					
					switch(branchInfo.comparisionOperandValue){
						case 0: 
						// For this type and for dates, operators 3 and 5 match only on equality,
						// unlike the integer, long and float cases where they also match smaller
						// or larger values.
						case 3:
						case 5:
							if(compareToVal == 0){
								return branchInfo.arrowLabel;
							}
							break;
						case 1:
							if(compareToVal != 0)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 2:
							if(compareToVal < 0)
				            {
								return branchInfo.arrowLabel;
							}
							break;
						case 4:
							if(compareToVal > 0)
							{
								return branchInfo.arrowLabel;
							}
						}
					break;
				
			case (byte)9:
					// dates are held as milliseconds since the epoch
					Date branchDate;
					Date attribDate;
					long longValue=0;
					
					if(branchInfo.comparisionValue instanceof Date)
					{
						branchDate = (Date)branchInfo.comparisionValue;
					}
					else
					{
						longValue = Long.parseLong((String)branchInfo.comparisionValue);
						branchDate = new Date(longValue);
					}
					
					// The attribute must hold epoch milliseconds as a decimal long; e.g. "0" is
					// 1970-01-01T00:00:00Z.
					longValue = Long.parseLong(nve.ve.value);
					attribDate = new Date(longValue);
					attribDate.toString();
					// Date compareTo compares milliseconds, so two dates equal to the second but
					// differing in milliseconds are not equal.
					compareToVal = attribDate.compareTo(branchDate);
					switch(branchInfo.comparisionOperandValue){
						case 0: 
						case 3:
						case 5:
							if(compareToVal == 0){
								return branchInfo.arrowLabel;
							}
							break;
						case 1:
							if(compareToVal != 0)
							{
								return branchInfo.arrowLabel;
							}
							break;
						case 2:
							if(compareToVal < 0)
				            {
								return branchInfo.arrowLabel;
							}
							break;
						case 4:
							if(compareToVal > 0)
							{
								return branchInfo.arrowLabel;
							}
						}
					break;

			}
		}
			// The default branch is remembered, not returned, so a later branch whose condition
			// matches still wins; with several default branches the last one in the vector is
			// used.
			if(branchInfo.isDefault){
				//Instead of returning the default value, we must set a default value should no other value/s match
				//and continue iterating through all other branches 
				defaultBranchLabel = branchInfo.arrowLabel;
				
			}
		}
			// If any default value has been set, return it
			if (defaultBranchLabel != null)
				return defaultBranchLabel;
			//No conditions have been matched nor has any default value been set
			else
				return null; 
	}

    // true when the condition attribute is the "__condition" process variable
    private boolean isComplexCondition(ProcessInstanceER procInst, ActivityDefinitionStruct actDef) throws ServerOperationFailed
    {
        try
        {
            // The private data and data set are parsed here and again in evaluateBranches, so both
            // must parse for the activity to proceed.
            ConditionSplitDPD privateData = (ConditionSplitDPD) ConditionSplitDPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
            
			NameValueSet nvs = NameValueSet.convertFromByteArray( procInst.getDataSetValue() );
			NameValueStruct condAttrStruct = nvs.get(privateData.getConditionAttribute());
			
            // A condition attribute missing from the data set counts as a plain condition.
            if (condAttrStruct == null)
                return false;
			
            return condAttrStruct.name.equals("__condition") ? true : false;
		}
		catch(Exception e)
                {
			// Any parse or lookup failure is wrapped as 10456 and reaches the outer handler in
			// handleEvent, failing the event instead of aborting the instance.
			ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "handleEvent: "+ sof);
            throw sof;
		}
	}
}
