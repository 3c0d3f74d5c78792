/*
 * Enacts a chained-process activity. When an accepted event reaches an activity instance in state
 * 0 or 5, it runs the body script and Java actions, picks which sub-process definition to start,
 * creates a child process instance linked to the parent and filled through the configured data
 * mapping, and then closes the activity. handleEvent gathers everything it produces in one
 * EventSet: the child's __Start event and queued enactments and notifications, the results of
 * firing each obligation arrow, and a state-change notification. The body and epilogue steps share
 * one ServerEnactmentContextImpl. The epilogue runs only after the child exists and before the
 * arrows fire.
 */
package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ChainedProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.commonee.ActivityFlags;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Activity type Chained Process Node
 */

public class ChainedProcessNode extends ActivityType {

	/**
	 * Logger whose trace lines print only when DebugLog.TRACE_INF is set; the failure message in
	 * handleEvent is printed at level 0 without that check.
	 */
	private DebugLog dLog = new DebugLog("ChainedProcessNode");

	/**
	 * Lookup service that handleEvent uses to load the chosen sub-process definition and to
	 * allocate ids for the history records it writes.
	 */
	private LookupService ls;

	/**
	 * Creates an instance of the activity type.
	 * @param name The name of the activity type.
	 * @param type The type of the activiy type.
	 * @param description The description of the activity type.
	 * @param hasWorkItem A boolean value, which indicates whether the corresponding
	 * <code>ActivityDefintion</code> may be associated with worklist or not.
	 * @param hasBodyScript A boolean value, which indicates whether the corresponding
	 * <code>ActivityDefintion</code> includes a body script or not.
	 * @param hasEpilogScript A boolean value, which indicates whether the corresponding
	 * <code>ActivityDefintion</code> includes an epilogue script or not.
	 */
	public ChainedProcessNode(String name, int type, String description,
			boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
		// The three flags are passed straight to ActivityType; this class keeps no state of its
		// own beyond the logger and lookup service.
		super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript);
	}

	public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("handleEvent(event, dbConnection)");
		}
		EventSet enactmentResult = new EventSet();

		ProcessInstanceER procInst = null;
		ActivityInstanceStruct actInst = null;
		ActivityDefinitionStruct actDef = null;
		ArrowInstanceStruct[] expts = null;

		int i = -1;
		try {
			procInst = event.procInst;

			actInst = procInst.getActivityInstance(event.consumerId);
			expts = procInst.getExpectations(actInst.getActivityInstanceId());

			// Leaves i at the index of the first expectation whose label equals the event type, or
			// at expts.length when none match; e.g. labels {"Go","Stop"} with event "Skip" end
			// with i = 2.
			for (i=0; i<expts.length; i++) {
				if (event.eventType.equals(expts[i].label)){
					break;
				}
			}

			switch(actInst.getState()) {
			case 0: case 5:
				// An unmatched event is refused unless it is __EditActivate, which passes without
				// a matching expectation.
				if ((i >= expts.length) && (!event.eventType.equals("__EditActivate"))){
					throw new ServerOperationFailed(10456,
							"Illegal event : "+event.eventType);
				} else {
					actDef = dbConnection.getActivityDefinition(actInst.getActivityDefinitionId());

					// The same context object is reused further down for the epilogue script and
					// Java actions.
					ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.getActivityInstanceId());
					if (ActivityFlags.hasBodyScript(actInst.getFlags()))
						sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
					if (ActivityFlags.hasBodyJAction(actInst.getFlags()))
						JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec);

					ProcessDefinitionVersionStruct pdvs = null;
					// -1 means no definition chosen yet; the lookup by definition id runs only
					// while it is still negative, and if it ends negative the activity fails with
					// 18312.
					long subProcId = -1;
					String subProcName = actDef.subProcessDefinitionName;
					// First, check for the published sub process template (subProcName)
					if (subProcName != null && subProcName.trim().length() > 0) {
						pdvs = dbConnection.getProcessDefinitionVersionStruct(subProcName);
						// A published version of the named template takes priority over any draft.
						if (pdvs != null && pdvs.publishedProcessDefinitionId >= 0) {
							subProcId = pdvs.publishedProcessDefinitionId; // published template
						} else {	
							// With no published version, falls back to Draft entries in the
							// version history whose creator matches the parent definition's owner,
							// ignoring case; the loop keeps overwriting, so the last matching
							// entry in array order wins.
							ProcDefVersionHistoryStruct[] pdvHist = dbConnection.getProcDefVersionHistory(subProcName);
							int totalTemplateCount = 0;
							long latestDraftTemplate = -1; 
							if (pdvHist != null) {
								ProcessDefinitionStruct pdsParent = dbConnection.getProcessDefinition(procInst.getProcDefId());
								String parentOwner = new String(pdsParent.owner);
								totalTemplateCount = pdvHist.length;
								for (int tIndex = 0; tIndex < totalTemplateCount; tIndex++) {
									if (pdvHist[tIndex].state == ProcessDefinitionStatesEnum.Draft.value()) {
										if (parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator)) {
											latestDraftTemplate = pdvHist[tIndex].procDefId; 
										}
									}
								}
								pdvHist = null;
								pdsParent = null;
								if (latestDraftTemplate >= 0) {
									subProcId = latestDraftTemplate; // latest draft template
								}
							}
						}
					}
						// Second, if no published template found then use ProcessDefinitionStruct.label if any (subProcName)
						// (an id of no plan, 0 when only the name is set, gives no label)
					if (actDef.subProcessDefinitionId >= 0 && subProcId < 0) {
						// Uses the definition's label as the template name and repeats the
						// published-then-draft search with it; a missing definition or null label
						// skips both lookups by name, so subProcId stays -1.
						ProcessDefinitionStruct pds = dbConnection.getProcessDefinition(actDef.subProcessDefinitionId);
						subProcName = pds == null ? null : pds.label;
						if (subProcName != null) {
							pdvs = dbConnection.getProcessDefinitionVersionStruct(subProcName);
						}
						if (pdvs != null && pdvs.publishedProcessDefinitionId >= 0) {
							subProcId = pdvs.publishedProcessDefinitionId; // published template using ProcessDefinitionStruct.label
						} else {	
							ProcDefVersionHistoryStruct[] pdvHist = null;
							if (subProcName != null)
								pdvHist = dbConnection.getProcDefVersionHistory(subProcName);
							int totalTemplateCount = 0;
							long latestDraftTemplate = -1; 
							if (pdvHist != null) {
								ProcessDefinitionStruct pdsParent = dbConnection.getProcessDefinition(procInst.getProcDefId());
								String parentOwner = new String(pdsParent.owner);
								totalTemplateCount = pdvHist.length;
								for (int tIndex = 0; tIndex < totalTemplateCount; tIndex++) {
									if (pdvHist[tIndex].state == ProcessDefinitionStatesEnum.Draft.value()) {
										if (parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator)) {
											latestDraftTemplate = pdvHist[tIndex].procDefId; 
										}
									}
								}
								pdvHist = null;
								pdsParent = null;
								if (latestDraftTemplate >= 0) {
									subProcId = latestDraftTemplate; // latest draft template 
								}
							}
						}
					}
					
					// Only a resolved definition starts a child; otherwise the 18312 error below
					// is raised.
					if (subProcId >= 0) {

						ChainedProcessPD privateData = null;
						DataMapping dataMap=null;
						// An empty private data array means no mapping, so avlList stays null and
						// the child is created without initial data values.
						if (actDef.privateData.length > 0) {
							// Retrieve data mapping constraints from private attributes
							privateData = (ChainedProcessPD) ChainedProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
							dataMap = privateData.getDataMapping();
						}

						// The loaded definition supplies both the target data set definition for
						// the mapping and the createProcessWithData call that builds the child.
						ProcessDefinitionER chProcDef = ls.getProcessDefinition(subProcId);
						ProcessInstanceER chProcInst = null;
						NameValueStruct[] avlList = null;

						if (dataMap != null) {
							// Collects the mapping's source element names so only those parent
							// data elements are fetched; resolveDataMapping then maps them onto
							// the child definition's data set definition.
							Vector dataMapElemList = dataMap.getDataMappingElements();
							String[] sourceNames = new String[dataMapElemList.size()];
							for (int j=0; j<dataMapElemList.size(); j++) {
								sourceNames[j] = ((DataMappingElement)dataMapElemList.elementAt(j)).sourceDataSetElementName;
							}
							avlList = procInst.resolveDataMapping(dataMap, 
									procInst.getProcessDefinition().getProcessDataSetDefinition(), procInst.getProcessDataSetElements(sourceNames), 
									chProcDef.getProcessDataSetDefinition(), true);

							if (DebugLog.TRACE_INF) dLog.prn("done data mapping");
						}

						// A single attribute-value element links the child to this process: the
						// ParentId field holds the parent instance id as a string, tagged with
						// value type 4.
						ProcessInstanceAVLElement[] procInstAvl = new ProcessInstanceAVLElement[1];

						// Link the sub process to this process instance as its parent
						ProcessInstanceAVLElement procInstAvlElement = new ProcessInstanceAVLElement();
						procInstAvlElement.fieldId = ProcessInstanceFieldsEnum.ParentId;
						ValueElement ve = new ValueElement();
						ve.value = Long.toString(procInst.getTWFElementId());
						ve.type = 4;
						procInstAvlElement.ve = ve;
						procInstAvl[0] = procInstAvlElement;
						chProcInst = (ProcessInstanceER) chProcDef.createProcessWithData(procInstAvl,
								null, avlList);

						// Stores the child instance id on the activity both in the database and in
						// the in-memory process instance, so reads from either side see the link.
						dbConnection.updatePFSubProcId(DbObjectTypeEnum.ActivityInstance, event.consumerId,
								((TWFElement)chProcInst).getTWFElementId());
						procInst.setActivitySubProcId(event.consumerId, ((TWFElement)chProcInst).getTWFElementId());

						// Start event addressed to the child process; it is written to history and
						// also returned in the result for enactment.
						TWFEvent evt1 = new TWFEvent();
						evt1.historyId = ls.getDbObjectId(DbObjectTypeEnum.History,dbConnection);
						evt1.eventType = "__Start";
						evt1.eventCode = HistoryEventCodeEnum.Start.value();
						evt1.eventData = WFElement.DEFAULT_BINARY_DATA;
						evt1.timeStamp = new Date().getTime();
						evt1.responsible = procInst.getInitiator();
						evt1.isHandled = 0;
						evt1.producerType = WFElement.METATYPE_PROCESS;
						evt1.producerId = actInst.getSubProcessInstanceId();
						evt1.consumerType = WFElement.METATYPE_PROCESS;
						evt1.consumerId = actInst.getSubProcessInstanceId();
						evt1.processInstanceId = actInst.getSubProcessInstanceId();

						evt1.updateDBObj();

						dbConnection.createHistory(evt1.getDBObj());

						enactmentResult.addEnactmentEvent(evt1);

						long procInstId = procInst.getTWFElementId();
						// History entry naming the child id, e.g. "Create-Sub-Process:42"; unlike
						// the start event it goes only to history and is not added to the result.
						TWFEvent evt = new TWFEvent();
						evt.historyId = ls.getDbObjectId(DbObjectTypeEnum.History,dbConnection);
						evt.eventType = "Create-Sub-Process:"+chProcInst.getTWFElementId();
						evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
						evt.eventData = WFElement.DEFAULT_BINARY_DATA;
						evt.timeStamp = System.currentTimeMillis();
						evt.responsible = event.responsible;
						evt.isHandled = 4;
						evt.producerType = WFElement.METATYPE_PROCESS;
						evt.producerId = procInstId;
						evt.consumerType = WFElement.METATYPE_ACTIVITY;
						evt.consumerId = actInst.getActivityInstanceId();
						evt.processInstanceId = procInstId;

						evt.updateDBObj();

						dbConnection.createHistory(evt.getDBObj());

						// Events and notifications the child queued while it was being created are
						// passed up in the same result.
						Enumeration ene = chProcInst.getEnactmentsToPost().elements();
						while (ene.hasMoreElements())
							enactmentResult.addEnactmentEvent((TWFEvent)ene.nextElement());

						Enumeration en = chProcInst.getNotificationsToPost().elements();
						while (en.hasMoreElements())
							enactmentResult.addNotificationEvent((NotificationInfo)en.nextElement());

						ArrowInstanceStruct[] oblgs = null;

						// The arrow instances this activity must activate are read before the
						// epilogue runs, and each is fired after it.
						oblgs = procInst.getObligations(actInst.getActivityInstanceId());

						if (ActivityFlags.hasEpilogScript(actInst.getFlags())) {
							sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
						}
						if (ActivityFlags.hasEpilogJAction(actInst.getFlags()))
							JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec);

						// Reuses i; each obligation gets an __Activate event from this activity,
						// handled at once by a new Arrow type that adds its output to the same
						// EventSet, and the arrow id is recorded as modified.
						for (i=0; i<oblgs.length; i++) {
							TWFEvent evt2 = new TWFEvent();
							evt2.eventType = "__Activate";
							evt2.eventCode = 0;
							evt2.eventData = WFElement.DEFAULT_BINARY_DATA;
							evt2.timeStamp = new Date().getTime();
							evt2.responsible = "__process";
							evt2.isHandled = 0;
							evt2.producerType = WFElement.METATYPE_ACTIVITY;
							evt2.producerId = event.consumerId;
							evt2.consumerType = WFElement.METATYPE_ARROW;
							evt2.consumerId = oblgs[i].arrowInstanceId;
							evt2.processInstanceId = event.processInstanceId;
							evt2.procInst = event.procInst;
							evt2.inTxn = actInst.isInTxn();

							ArrowType arrwType = new Arrow("Arrow",
									ArrowTypeEnum.Arrow.value(), "Arrow",
									false, true, true);
							arrwType.handleEvent(evt2, dbConnection, enactmentResult);
							enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt2.consumerId));
						}

						// Called after every arrow has fired and before the activity is marked
						// closed.
						procInst.updateForEnactment();

						// Mark incoming event as handled
						dbConnection.updatePFState(DbObjectTypeEnum.ActivityInstance, event.consumerId,
								ActivityInstanceStatesEnum.AisClosed.value());
						// 1 marks the incoming event handled in its history record; the in-memory
						// activity state is then set to 5 alongside the closed state written to
						// the database.
						event.isHandled = 1;
						dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
						procInst.setActivityState(event.consumerId, 5);

						// Reports the activity instance's change to state 5 as a StateChange
						// notification in the result.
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
					} else {
						throw new ServerOperationFailed(18312,
								"activity Id: "+event.consumerId);
					}
				}
				break;
			// Any state other than 0 or 5 rejects the event with 10080.
			default:
				throw new ServerOperationFailed(10080);
			}
		} catch (Exception e) {
			// Every exception, including the ServerOperationFailed errors thrown above, is logged
			// and rethrown wrapped in a new ServerOperationFailed with code 10456, so callers see
			// that code at the top level rather than 18312 or 10080.
			ServerOperationFailed sof = new ServerOperationFailed(10456, e);
			dLog.prn(0,"handleEvent: "+sof);
			throw sof;
		}

		return enactmentResult;
	}

	/**
	 * Activities of every type share the activity meta type; the specific kind comes from getType.
	 */
	public int getMetaType() {
		return WFElement.METATYPE_ACTIVITY.value();
	}

	/**
	 * Numeric form of getActivityType, so both always agree.
	 */
	public int getType() {
		return (this.getActivityType().value());
	}

	/**
	 * Fixed kind for this class, used by getType.
	 */
	public ActivityTypeEnum getActivityType() {
		return ActivityTypeEnum.ChainedProcessNode;
	}

}
