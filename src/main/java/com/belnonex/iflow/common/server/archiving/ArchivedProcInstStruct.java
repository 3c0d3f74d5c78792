package com.belnonex.iflow.common.server.archiving;

import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;

import java.io.Serializable;

/**
 * What an archive of a process instance holds: the instance, its plan, its history and its
 * timer events that had not fired.
 */
public class ArchivedProcInstStruct implements Serializable {

    /**
     * Serializing an archive needs every non-null field's class to be Serializable, and the
     * element classes of the arrays as well.
     */
    private ProcessInstanceStruct processInstance;
    private ProcessDefinitionStruct processDefinition;
    private HistoryStruct[] history;
    private TimedEvent[] unhandledTimerEvents;

    public ArchivedProcInstStruct(ProcessInstanceStruct pis, ProcessDefinitionStruct pds, HistoryStruct[] history,
            TimedEvent[] unhandledTimerEvents) {
        this.processInstance = pis;
        this.processDefinition = pds;
        // The arrays are stored and returned as given, not copied, so changes through a getter
        // show in the archive.
        this.history = history;
        this.unhandledTimerEvents = unhandledTimerEvents;
    }

    public ProcessInstanceStruct getProcessInstanceStruct() {
        return processInstance;
    }

    public ProcessDefinitionStruct getProcessDefinitionStruct() {
        return processDefinition;
    }

    public HistoryStruct[] getHistory() {
        return history;
    }

    public TimedEvent[] getUnhandledTimerEvents() {
        return unhandledTimerEvents;
    }
}
