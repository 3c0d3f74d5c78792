package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.ProcessTimer;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;

/**
 * The timer type of process timers, the timers of a plan (ProcessTimer XML of the definition):
 * they run from the start of an instance, with the times and tasks of activity timers
 * (ActivityTimerType), but for escalate (21109, a process has no work items of its own); a
 * complete task closes the instance, its choice naming the end.
 */
public class ProcessTimerType extends ActivityTimerType {

    /**
     * @return the first firing of the timer; null when its value is empty (no time given, or a
     *         data item without value): such a timer does not run
     */
    public TimedEvent resolveTimerTime(ProcessTimerDefinitionStruct timerDef, NameValueStruct[] data)
            throws ServerOperationFailed {
        // As a PROCESS node, escalate tasks fail with 21109 and complete tasks close the instance.
        return resolveTimerTime(parse(timerDef), timerDef.label, data, PROCESS);
    }

    /**
     * The timer fired (event: its __TimerEvent to the instance): runs its tasks in their order;
     * what they leave for the flow engine is added to result.
     *
     * @return the next firing of a repeating timer (types 2 and 3), else null
     */
    public TimedEvent resolveTimerTask(ProcessTimerDefinitionStruct timerDef, NameValueStruct[] data,
            TWFEvent event, EventSet result) throws ServerOperationFailed {
        // No choice holder is passed, so a complete task queues "__Close:choice" rather than
        // recording a vote.
        return resolveTimerTask(parse(timerDef), timerDef.label, data, event, PROCESS, result, null);
    }

    /**
     * TimedEvents of process timers carry this type id, and TimerEngine maps it back to this type.
     */
    protected TimerTypeEnum timerType() {
        return TimerTypeEnum.ProcessTimer;
    }

    /**
     * Process timers are read from ProcessTimer XML; the null rules and the 10103 failure are
     * those of activity timers.
     */
    private static ProcessTimer parse(ProcessTimerDefinitionStruct timerDef) throws ServerOperationFailed {
        if (timerDef == null || timerDef.timerData == null)
            throw new ServerOperationFailed(10103, timerDef == null ? "no timer definition" : timerDef.label);
        return ProcessTimer.convertPTFromXML(timerDef.timerData);
    }
}
