package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;

/**
 * The plain arrow. Activated ("__Activate"), it marks its arrow instance fired (state 1) and
 * queues, with its History row, an event to the target activity instance whose type is the
 * arrow's label and whose producer is the arrow instance (an AND join counts its incoming
 * arrows by that id).
 */
public class Arrow extends ArrowType {

    /** State of an arrow instance that has fired. */
    static final int FIRED = 1;

    private DebugLog dLog = new DebugLog("Arrow");

    public Arrow(String name, int type, String description,
            boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript) {
        super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript);
    }

    public EventSet handleEvent(TWFEvent event, DbServiceSR dbConnection, EventSet result)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("handleEvent(" + event.eventType + ") arrow instance " + event.consumerId);
        // Arrows take only activation; any other event fails with 10456.
        if (!"__Activate".equals(event.eventType))
            throw new ServerOperationFailed(10456, "Illegal event : " + event.eventType);
        ArrowInstanceStruct arrow = null;
        // The arrow instance is looked up in the live process instance; an unknown id fails with
        // 18222.
        ArrowInstanceStruct[] arrows = event.procInst.getAllDetails(null).arrows;
        for (int i = 0; arrows != null && i < arrows.length; i++) {
            if (arrows[i].arrowInstanceId == event.consumerId) {
                arrow = arrows[i];
                break;
            }
        }
        if (arrow == null)
            throw new ServerOperationFailed(18222, Long.toString(event.consumerId));
        arrow.state = FIRED;

        TWFEvent evt = new TWFEvent();
        // The History id is taken first because the row is written under it below.
        evt.historyId = LookupService.getDbObjectId(DbObjectTypeEnum.History, dbConnection);
        // The target node gets the arrow's label as its event type.
        evt.eventType = arrow.label;
        evt.eventCode = HistoryEventCodeEnum.Activate.value();
        evt.eventData = WFElement.DEFAULT_BINARY_DATA;
        evt.timeStamp = System.currentTimeMillis();
        evt.responsible = event.responsible;
        evt.isHandled = 0;
        evt.producerType = WFElement.METATYPE_ARROW;
        evt.producerId = arrow.arrowInstanceId;
        evt.consumerType = WFElement.METATYPE_ACTIVITY;
        evt.consumerId = arrow.targetActivityInstanceId;
        evt.processInstanceId = event.processInstanceId;
        evt.procInst = event.procInst;
        evt.inTxn = event.inTxn;
        // The History row is written before the event is queued, so a database failure (10010)
        // queues nothing.
        try {
            dbConnection.createHistory(evt.getDBObj());
        } catch (DbOperationFailed e) {
            throw new ServerOperationFailed(10010, e);
        }
        result.addEnactmentEvent(evt);
        // The activation is marked handled only once the follow-up event is queued.
        event.isHandled = 1;
        return result;
    }
}
