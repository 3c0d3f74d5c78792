package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * The status of a timer of a process instance or an activity instance, as the server reports it
 * to the client (ProcessInstanceER.getProcessTimers/getActivityTimers, TimerStatusImpl).
 */
public class TimerStatusAtt implements Serializable {

    /**
     * There is no constructor. A new instance has ids of 0, dueTime 0 and isHandled 0, which is
     * the waiting state.
     */
    public long timerInstanceId;
    public long timerDefinitionId;

    /** The activity instance the timer runs for; -1 for a timer of the process. */
    public long activityInstanceId;

    /** When the timer fires (or fired), in milliseconds since 1970. */
    public long dueTime;

    /** 0 while it waits, 1 once it fired or its activity closed. */
    public int isHandled;
}
