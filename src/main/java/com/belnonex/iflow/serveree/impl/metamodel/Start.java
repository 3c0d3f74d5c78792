/*
 * Handles the event that starts a process at its start activity. It runs the process definition's
 * init script and init Java actions when the instance flags ask for them. It then sends an
 * "__Activate" event down each outgoing arrow, and finally sets the process state to 7 and the
 * start activity's state to 5. The arrows are handled inside this call and share one EventSet,
 * which collects their results and the ids of the activated arrows.
 */
package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.ProcessFlags;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.util.Date;

public class Start extends ActivityType {

	private DebugLog dLog = new DebugLog("Start");

	public Start(String name, int type, String description,
			boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
		super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript);
	}

	public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection)
			throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) 
			dLog.prn("handleEvent(event)"); 

		ProcessInstanceER procInst = null;
		ActivityInstanceStruct actInst = null;
		EventSet enactmentResult = new EventSet();
		
		try {
			procInst = event.procInst; 
			// A missing activity instance for event.consumerId fails with 10215.
			actInst = procInst.getActivityInstance(event.consumerId);
			if (actInst == null) {
				throw new ServerOperationFailed(
						10215);
			}

			ProcessDefinitionStruct procDefStruct = null;
			long piFlags = procInst.getFlags();
			// The process definition is read from the database only when one of the two init flags
			// is set. The script then runs before the Java actions, in a context bound to the
			// start activity.
			if (ProcessFlags.hasInitScript(piFlags)
					|| ProcessFlags.hasInitJAction(piFlags)) {
				procDefStruct = dbConnection.getProcessDefinition(procInst
						.getProcDefId());
				ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(
						procInst, actInst.getActivityInstanceId());
				if (ProcessFlags.hasInitScript(piFlags)) {
					sec.evaluateScript(procDefStruct.initScript, ScriptTypesEnum
							.from_int(0)
							.toString());
				}
				if (ProcessFlags.hasInitJAction(piFlags)) {
					JavaActionEngine.executeJavaActionSet(
							procDefStruct.initJavaActionSet, sec);
				}
			}

			ArrowInstanceStruct[] arwInsts;
			// A null obligation list fails with 10214. An empty one activates nothing but still
			// sets both states.
			if ((arwInsts = procInst.getObligations(event.consumerId)) == null) {
				throw new ServerOperationFailed(
						10214);
			}
			for (int i = 0; i < arwInsts.length; i++) {
				TWFEvent evt = new TWFEvent();
				evt.eventType = "__Activate";
				evt.eventCode = HistoryEventCodeEnum.Activate.value();
				evt.eventData = WFElement.DEFAULT_BINARY_DATA;
				evt.timeStamp = new Date().getTime();
				// The activation events keep the caller's responsible and transaction flag.
				evt.responsible = event.responsible;
				evt.isHandled = 0;
				evt.producerType = WFElement.METATYPE_ACTIVITY;
				evt.producerId = event.consumerId;

				evt.consumerType = WFElement.METATYPE_ARROW;
				evt.consumerId = arwInsts[i].arrowInstanceId;
				evt.processInstanceId = event.processInstanceId;
				evt.procInst = event.procInst;
				evt.inTxn = event.inTxn;

				ArrowType arrwType = new Arrow("Arrow",
						ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true); 
				arrwType.handleEvent(evt, dbConnection, enactmentResult);
				enactmentResult.addModifiedIds(
						WFElement.METATYPE_ARROW, new Long(evt.consumerId));
			}

			// These states are set only on procInst, and isHandled only on the event object;
			// nothing here writes them to the database.
			procInst.setProcessState(7);
			procInst.setActivityState(event.consumerId,
					5);

			event.isHandled = 1;

			procInst = null;
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10456, e);
			dLog.prn(0, new StringBuffer().append(
					"handleEvent: ").append(sof).toString());
			// A ServerOperationFailed, such as 10214 or 10215, is rethrown unchanged, while other
			// exceptions leave wrapped as 10456; both are logged first.
			if (e instanceof ServerOperationFailed)
				throw (ServerOperationFailed) e;
			else
				throw sof;
		}
		return enactmentResult;
	}

	public int getMetaType() {
		return WFElement.METATYPE_ACTIVITY.value();
	}

	public int getType() {
		return ActivityTypeEnum.StartNode.value();
	}

	public ActivityTypeEnum getActivityType() {
		return ActivityTypeEnum.StartNode;
	}
}
