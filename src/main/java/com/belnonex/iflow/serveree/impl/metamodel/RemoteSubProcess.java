/*
 * Drives an activity that starts a process on a remote server and later takes that process's
 * completion event. handleEvent picks its path from the activity instance state and the event
 * type. In state 0 or 5 it runs the body code, then createRemoteSubProcess sends the create
 * request, writes a history row and moves the activity to state 4. In state 4 a "__Complete" event
 * goes to completeRemoteSubProcess, which maps returned data into the process data set, runs
 * epilogue code and activates the chosen outgoing arrow. Each state change goes to the database
 * and to the in-memory process instance, and a notification is added to the returned EventSet.
 */
package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.serveree.impl.cache.ObjectCache;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RemoteSubProcess extends ActivityType {

	private DebugLog dLog = new DebugLog("RemoteSubProcess");
	private LookupService ls = null;

	public RemoteSubProcess (String name, int type, String description, boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript){
		super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript);
	} // End - constructor().
	

	/**
	 * Sends the create request and records the result. The caller's event.consumerId must be this
	 * activity instance, because the database and in-memory state updates key on it while the
	 * history row uses actInst's id.
	 */
	private EventSet createRemoteSubProcess(ProcessInstanceER procInst, ProcessDefinitionER procDef,
			ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
			TWFEvent event, DbServiceSR dbs, EventSet enactmentResult) throws ServerOperationFailed {
		
		if (DebugLog.TRACE_INF)
			this.dLog.prn("createRemoteSubProcess()");

		try {
				// A "swap:" prefix chooses the SWAP sender with those five characters removed.
				// Every other URI goes to the ASAP sender, also with its first five characters
				// dropped. The returned instance URI is kept on actInst and persisted further
				// down.
				if (actDef.subProcessDefinitionURI.startsWith("swap:")) {
					actInst.setSubProcessInstanceURI(sendSwapCreateRemoteSubProcess(actDef.subProcessDefinitionURI.substring(5),
							procInst, procDef, actInst, actDef, event.processInstanceId));
				} else {
					actInst.setSubProcessInstanceURI(sendAsapCreateRemoteSubProcess(actDef.subProcessDefinitionURI.substring(5),
							procInst, procDef, actInst, actDef, event.processInstanceId));
				}
	
			TWFEvent evt = new TWFEvent();
			
			// creates DB ID for the history record
			evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbs);

			// The history event type carries the instance URI returned by the sender, not the
			// definition URI.
			evt.eventType = new StringBuffer()
					.append("Create-Remote-Sub-Process:")
					.append(actInst.getSubProcessInstanceURI()).toString();
			evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = System.currentTimeMillis();
			evt.responsible = event.responsible;
			evt.isHandled = 4;
			evt.producerType = WFElement.METATYPE_PROCESS;
			// The history row is recorded as produced by the process instance and consumed by this
			// activity instance.
			evt.producerId = event.processInstanceId;
			evt.consumerType = WFElement.METATYPE_ACTIVITY;
			evt.consumerId = actInst.getActivityInstanceId();
			evt.processInstanceId = event.processInstanceId;
			evt.updateDBObj();

			// Writes happen in this order: history row, process instance enactment data,
			// sub-process URI, then activity state. A failure at any step skips the later ones and
			// surfaces as 10092.
			dbs.createHistory(evt.getDBObj());
			procInst.updateForEnactment();
			dbs.updatePFSubProcURI(
					DbObjectTypeEnum.ActivityInstance,
					event.consumerId, actInst.getSubProcessInstanceURI());

			dbs.updatePFState(DbObjectTypeEnum.ActivityInstance,
					event.consumerId,
					4);

			// State 4 is set both in the process instance's activity table and on actInst, so the
			// next event for this activity takes the state-4 branch of handleEvent.
			procInst.setActivityState(event.consumerId,
					4);
			actInst.setState(4);

			NotificationInfo ni = null; 
			ni = new NotificationInfo();

			// The notification reads its state from actInst, which is 4 after the previous lines.
			AINotificationData aind = new AINotificationData();
			aind.eventType = NotificationTypeEnum.StateChange.value();
			aind.eventClass = NotificationClassEnum.ActivityInstance.value();
			aind.activityInstanceId = actInst.getActivityInstanceId();
			aind.processInstanceId = actInst.getProcessInstanceId();
			aind.activityInstanceState = actInst.getState();
			
			ni.data = aind;
			enactmentResult.addNotificationEvent(ni);			
			
			return enactmentResult;

		} catch (Exception e) {
			// Every failure is rewrapped as 10092, including one thrown by the senders, with the
			// definition URI and the linkage user name as parameters.
			ServerOperationFailed sof = new ServerOperationFailed(
					10092, e);
			sof.setParam(0, actDef.subProcessDefinitionURI);
			sof.setParam(1, BaseSystemEnvironment.vSwapLinkageUserName);

			this.dLog.prn(0, new StringBuffer()
					.append("createRemoteSubProcess: ").append(e).toString());
			throw sof;
		}
	}

	// End createRemoteSubProcess().
	
	
	public EventSet handleEvent(TWFEvent event, DbServiceSR dbs)
	    throws ServerOperationFailed
	  {
	    if (DebugLog.TRACE_INF) {
	      this.dLog.prn("handleEvent(event, dbs)");
	    }
	    // Starts empty; the helper methods add notifications and modified ids to it and return it.
	    EventSet enactmentResult = new EventSet();

	    ProcessInstanceER procInst = null;
	    ProcessDefinitionER procDef = null;
	    ActivityInstanceStruct actInst = null;
	    ActivityDefinitionStruct actDef = null;
	    ArrowInstanceStruct[] expts = null;

	    // i is declared outside the loop so that the switch can tell whether the event matched an
	    // expectation. The loop stops at the first expected arrow whose label equals the event
	    // type, or ends at expts.length. For example, with three expectations and
	    // "__Complete:Approve" matching none, i becomes 3.
	    int i = -1;
	    try {
	      procInst = event.procInst;
	      procDef = procInst.getProcessDefinition();
	      if (procDef == null) {
	        throw new ServerOperationFailed(10003);
	      }
	      // The target is the activity instance named by event.consumerId. Its definition supplies
	      // the scripts, the sub-process URI and the private data.
	      actInst = procInst.getActivityInstance(event.consumerId);
	      actDef = procDef.getActivityDefinition(actInst.getActivityDefinitionId());

	      expts = procInst.getExpectations(actInst.getActivityInstanceId());

	      for (i = 0; i < expts.length; i++)
	      {
	        ArrowDefinitionStruct arwDef = null;

	        arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);

	        if (event.eventType.equals(arwDef.label)) break;
	      }
	      // States 0 and 5 both start the remote sub process, so an activity in state 5 can be
	      // started again. State 4 waits for completion, and any other state is rejected.
	      switch ((int)actInst.getState()) {
	      case 0:
	      case 5:
	        // Starting needs either an expected arrow label or one of the two edit events;
	        // anything else is an illegal event.
	        if ((i >= expts.length) && 
	          (!event.eventType.equals("__EditActivate")) && 
	          (!event.eventType.equals("__EditDeActivate"))) {
	          throw new ServerOperationFailed(10456, new StringBuffer()
	            .append("Illegal event : ").append(event.eventType).toString());
	        }

	        ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(
	          procInst, actInst.getActivityInstanceId());

	        // The body script runs before the body Java actions, and both finish before the create
	        // request is sent.
	        if (ActivityFlags.hasBodyScript(actInst.getFlags())) {
	          sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).
	            toString());
	        }

	        if (ActivityFlags.hasBodyJAction(actInst.getFlags())) {
	          JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec);
	        }

	        enactmentResult = createRemoteSubProcess(procInst, procDef, 
	          actInst, actDef, event, dbs, enactmentResult);
	        break;
	      case 4:
	        // In state 4, an event that matches no expectation is handled as a completion or an
	        // edit deactivation. One that does match is treated as a duplicate.
	        if (i >= expts.length) {
	          if ((event.eventType.startsWith("__Complete")) || 
	            (event.eventType.equals("__EditDeActivate"))) {
	            // Only "__Complete..." events do data mapping, epilogue code and arrow activation.
	            // "__EditDeActivate" just sets state 5 in memory and in the database, marks its
	            // history row with isHandled 1 and notifies, without activating any arrow.
	            if (!event.eventType.equals("__EditDeActivate"))
	            {
	              enactmentResult = completeRemoteSubProcess(procInst, actInst, actDef, event, enactmentResult, dbs);
	            }
	            else {
	              procInst.setActivityState(event.consumerId, 5);
	              dbs.updatePFState(DbObjectTypeEnum.ActivityInstance, 
	                event.consumerId, 5);

	              event.isHandled = 1;
	              dbs.updatePFisHandled(DbObjectTypeEnum.History, 
	                event.historyId, event.isHandled);

	              NotificationInfo ni = null; 
	              ni = new NotificationInfo();

	              AINotificationData aind = new AINotificationData();
	              aind.eventType = NotificationTypeEnum.StateChange.value();
	              aind.eventClass = NotificationClassEnum.ActivityInstance.value();
	              aind.activityInstanceId = actInst.getActivityInstanceId();
	              aind.processInstanceId = actInst.getProcessInstanceId();
	              aind.activityInstanceState = 5L;

	              ni.data = aind;
	              enactmentResult.addNotificationEvent(ni);			

	            }

	          }
	          else
	            throw new ServerOperationFailed(10456, 
	              new StringBuffer()
	              .append("Illegal event : ").append(event.eventType).toString());
	        }
	        else {
	          // A matching expectation here is logged as a duplicate, and its history row gets
	          // isHandled 2, with no state change.
	          this.dLog.prn(
	            1, 
	            new StringBuffer()
	            .append("Received duplicate event: ")
	            .append(event.eventType).append(", id: ").append(event.producerId)
	            .toString());

	          event.isHandled = 2;
	          dbs.updatePFisHandled(DbObjectTypeEnum.History, 
	            event.historyId, event.isHandled);
	        }
	        break;
	      default:
	        throw new ServerOperationFailed(10456, 
	          "Activity state unknown");
	      }
	    } catch (Exception e) {
	      // Every failure is logged and rethrown as 10456 wrapping the cause, including a
	      // ServerOperationFailed thrown by the helpers.
	      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
	      this.dLog.prn(0, 
	        new StringBuffer().append("handleEvent: ").append(sof).toString());
	      throw sof;
	    }
	    return enactmentResult;
	}
	
	/**
	 * Reports the same meta type and activity type as a sub-process node; getType is derived from
	 * getActivityType.
	 */
	public int getMetaType()
	  {
	    return WFElement.METATYPE_ACTIVITY.value();
	  }

	  public int getType() {
	    return getActivityType().value();
	  }

	  public ActivityTypeEnum getActivityType() {
	    return ActivityTypeEnum.SubProcessNode;
	  }
	  
	  
	  /**
	   * Finishes the activity when the remote process reports completion. event.eventData must
	   * hold a serialized Properties of returned data items, and event.eventType names the
	   * outgoing arrow after its first colon.
	   */
	  private EventSet completeRemoteSubProcess(
			  ProcessInstanceER procInst,
		      ActivityInstanceStruct actInst,
		      ActivityDefinitionStruct actDef, TWFEvent event,
		      EventSet enactmentResult, DbServiceSR dbs)throws ServerOperationFailed{
		  
		    if (DebugLog.TRACE_INF) {
		      this.dLog.prn("completeRemoteSubProcess()");
		    }

		    ArrowInstanceStruct[] oblgs = null;

		    try {
		      //Update data for enactment.
		      Object obj = ObjectCache.convertBytesToObject(event.eventData);
		      // If eventData does not hold a Properties, the cast throws ClassCastException, which
		      // surfaces as 10094.
		      Properties dataItemProperties = (Properties)obj;
		      SubProcessPD privateData = null;

		      DataMapping dataMap = new DataMapping();
		      // Without private data the mapping stays empty: only "_custom" items come back.
		      if ((actDef.privateData != null) && (actDef.privateData.length != 0)) {
		        // Private data is stored as UTF-8 XML and decoded into a SubProcessPD to reach the
		        // data mapping.
		        privateData = (SubProcessPD)SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
		        dataMap = privateData.getDataMapping();
		      }
		      Vector dataMapElemList = dataMap.getDataMappingElements();
		      
			  // Both arrays run parallel to dataMapElemList, so index i in either one refers to
			  // the same mapping element.
			  String[] sourceNames = new String[dataMapElemList.size()];
			  String[] targetNames = new String[dataMapElemList.size()];			  
			  for (int i = 0; i < dataMapElemList.size(); i++) {				  
				  sourceNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName;				  
				  targetNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).targetDataSetElementName;
			  }
								
			
			NameValueStruct tempNvs = null;
			Vector temp = new Vector();
			
			String dataItemName = null;
			Enumeration returnedDataItems = dataItemProperties.keys();
			//loop through the arrow's data items and find the matching one from the target data items
			while (returnedDataItems.hasMoreElements()) {
				dataItemName = (String) returnedDataItems.nextElement();
				//if the arrow data item is one of the "reserved" id's add them automatically
				if(dataItemName.startsWith("_custom")){
					tempNvs = new NameValueStruct();
					tempNvs.name = dataItemName;
					// Custom items keep their own name, while mapped items are renamed below.
					tempNvs.ve.value = (String)dataItemProperties.get(dataItemName);
					temp.add(tempNvs);
				}

				else{
					//otherwise, loop through the target data items looking for a match
					for(int i=0; i<targetNames.length; i++){
						// Every mapping element whose target name matches adds an entry, so one
						// returned item can fill several process fields. Items that match nothing
						// are dropped. For example, an element with source "amount", target
						// "total" and fromTarget true turns a returned total=42 into amount=42.
						if(dataItemName.equals(targetNames[i])){
						//AND if the target data item is in fact coming from the target (and not source)
							if(((DataMappingElement)dataMapElemList.elementAt(i)).fromTarget){
								//add the matching data item to our "modified" list 
								tempNvs = new NameValueStruct();
								// The value is stored under the source name, which is the name it
								// takes in this process's data set.
								tempNvs.name = sourceNames[i];
								tempNvs.ve.value = (String)dataItemProperties.get(dataItemName);
								temp.add(tempNvs);
							}
						}						
					}
				}
			}
			//now we have a Vector (temp) with the data items and we need to store them in the PI
		      NameValueSet nvs = 
		        NameValueSet.convertFromByteArray(procInst.getDataSetValue());
		      // The updated data set is stored on procInst before the epilogue code runs, so that
		      // code sees the returned values.
		      for (int i = 0; i < temp.size(); i++)
		      {
        		NameValueStruct uda = (NameValueStruct)temp.elementAt(i);
        		nvs.modify(uda.name, uda.ve.value);
		      }
		      procInst.setDataSetValue(NameValueSet.convertToByteArray(nvs));

		      ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());
		      // The epilogue script depends on the instance flag, whereas the epilogue Java
		      // actions run whenever the definition holds a non-empty set.
		      if (ActivityFlags.hasEpilogScript(actInst.getFlags())) {
		        sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
		      }
	
		      if ((actDef.epilogueJavaActionSet != null) && (actDef.epilogueJavaActionSet.length() > 0)) {
		        JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec);
		      }

		      // With "__Complete:Approve" the choice is "Approve". With no colon, indexOf gives -1
		      // and the whole event type becomes the label.
		      int index = event.eventType.indexOf(":");
		      String choiceArrow = event.eventType.substring(index + 1);
		      boolean choiceArrowFound = false;

		      oblgs = procInst.getObligations(actInst.getActivityInstanceId());

		      // Only the first obligation with the chosen label is activated. A new Arrow handles
		      // its __Activate event at once in the same EventSet, and the arrow id is recorded as
		      // modified.
		      for (int i = 0; i < oblgs.length; i++) 
		      {
		        if (choiceArrow.equals(oblgs[i].label)) 
		        {
		          choiceArrowFound = true;

		          TWFEvent evt = new TWFEvent();
		          evt.eventType = "__Activate";
		          evt.eventCode = 0;
		          evt.eventData = WFElement.DEFAULT_BINARY_DATA;
		          evt.timeStamp = new Date().getTime();
		          // The follow-on event is attributed to "__process" and carries the activity's
		          // transaction flag.
		          evt.responsible = "__process";
		          evt.isHandled = 0;
		          evt.producerType = WFElement.METATYPE_ACTIVITY;
		          evt.producerId = event.consumerId;

		          evt.consumerType = WFElement.METATYPE_ARROW;
		          evt.consumerId = oblgs[i].arrowInstanceId;
		          evt.processInstanceId = event.processInstanceId;
		          evt.procInst = event.procInst;
		          evt.inTxn = actInst.isInTxn();

		          ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true);
		          arrwType.handleEvent(evt, dbs, enactmentResult);
		          enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(oblgs[i].arrowInstanceId));
		          break;
		        }
		      } // End loop i

		      // If no outgoing arrow matches, the call fails with 10089, naming the label and the
		      // activity. By then, the data set and epilogue changes have already been applied to
		      // procInst.
		      if (choiceArrowFound != true) {
		        ServerOperationFailed sof = new ServerOperationFailed(10089);
		        sof.setParam(0, choiceArrow);
		        sof.setParam(1, actInst.getActivityInstanceId());
		        throw sof;
		      }
		      // After the arrow fires, the process instance is saved. Then state 5 and the
		      // completion event's history flag 1 go to the database, and the in-memory state is
		      // set last.
		      procInst.updateForEnactment();
		      dbs.updatePFState(DbObjectTypeEnum.ActivityInstance, event.consumerId, 5);

		      event.isHandled = 1;
		      dbs.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);

		      procInst.setActivityState(event.consumerId, 5);

		      NotificationInfo ni = null; 
		      ni = new NotificationInfo();

		      AINotificationData aind = new AINotificationData();
		      aind.eventType = NotificationTypeEnum.StateChange.value();
		      aind.eventClass = NotificationClassEnum.ActivityInstance.value();
		      aind.activityInstanceId = actInst.getActivityInstanceId();
		      aind.processInstanceId = actInst.getProcessInstanceId();
		      aind.activityInstanceState = 5L;
		      ni.data = aind;
		      enactmentResult.addNotificationEvent(ni);			


		    } catch (Exception e) {
		      // Every failure here becomes 10094, which handleEvent in turn rewraps as 10456.
		      ServerOperationFailed sof = new ServerOperationFailed(10094, e);
		      this.dLog.prn(0, 
		        new StringBuffer()
		        .append("completeRemoteSubProcess: ")
		        .append(sof).toString());
		      throw sof;
		    }
		    return enactmentResult;
	  } // End completeRemoteSubProcess().

}
