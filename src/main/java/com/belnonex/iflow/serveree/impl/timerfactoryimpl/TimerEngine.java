package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server's timers: the timer types by type id (Long of TimerTypeEnum value), the creation of
 * timer instances and the reading of an instance's pending timers.
 */
public class TimerEngine {

    public Hashtable timerTypes = new Hashtable();

    public TimerEngine() {
        timerTypes.put(new Long(TimerTypeEnum.ActivityTimer.value()), new ActivityTimerType());
    }

    /**
     * Stores the timer instance of a timed event and returns the struct to schedule. Timers are
     * not available yet: the call fails with 10066.
     */
    public static TimerInstanceStruct createEvent(TimedEvent event, DbServiceSR dbs) throws ServerOperationFailed {
        throw new ServerOperationFailed(10066, "TimerEngine.createEvent");
    }

    /**
     * @return the timers of the process instance and of its activity instances that have not
     *         fired yet (isHandled 0), as TimedEvents
     */
    public Enumeration getProcessTimers(long processInstanceId, DbServiceSR dbs) throws ServerOperationFailed {
        Vector result = new Vector();
        try {
            ProcessInstanceStruct pis = dbs.getProcessInstanceStruct(processInstanceId);
            if (pis == null)
                throw new ServerOperationFailed(10448, Long.toString(processInstanceId));
            addUnhandled(pis.timers, result);
            for (int i = 0; pis.activities != null && i < pis.activities.length; i++)
                addUnhandled(pis.activities[i].getTimers(), result);
        } catch (DbOperationFailed dof) {
            throw new ServerOperationFailed(10008, dof);
        }
        return result.elements();
    }

    private static void addUnhandled(TimerInstanceStruct[] timers, Vector out) {
        for (int i = 0; timers != null && i < timers.length; i++) {
            TimerInstanceStruct tis = timers[i];
            if (tis.isHandled != 0)
                continue;
            TimedEvent te = new TimedEvent();
            te.timerInstanceId = tis.timerInstanceId;
            te.timerDefinitionId = tis.timerDefinitionId;
            te.timerTypeId = tis.timerTypeId;
            te.realTimeInMillis = tis.realTimeInMillis;
            te.deltaTimeInMillis = tis.deltaTimeInMillis;
            te.timestamp = tis.timestamp;
            te.producerId = tis.producerId;
            te.consumerId = tis.consumerId;
            te.processInstanceId = tis.processInstanceId;
            te.eventType = tis.eventType;
            te.responsible = tis.responsible;
            te.eventCode = tis.eventCode;
            te.isHandled = tis.isHandled;
            te.producerType = tis.producerType;
            te.consumerType = tis.consumerType;
            out.addElement(te);
        }
    }
}
