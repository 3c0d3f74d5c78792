package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;

/**
 * The status of a timer of a process instance or an activity instance, as the server reports it
 * to the client (ProcessInstanceER.getProcessTimers/getActivityTimers, TimerStatusImpl).
 */
public class TimerStatusAtt implements Serializable {
}
