package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;

import java.io.Serializable;

/**
 * A timer event: the timer instance of a process or activity with the event it fires
 * (eventType "__TimerEvent") when its time comes.
 */
public class TimedEvent implements Serializable {

    public long timerInstanceId;
    public long timerDefinitionId;
    public long timerTypeId;

    /** When the timer fires, in milliseconds since 1970. */
    public long realTimeInMillis;
    public long deltaTimeInMillis;

    /** When the event was created. */
    public long timestamp;
    public long producerId;
    public long consumerId;
    public long processInstanceId;
    public String eventType;

    /** The activity instance id as text for an activity timer. */
    public String responsible;
    public int eventCode;

    /** 0 while the timer has not fired. */
    public int isHandled;
    public byte[] eventData;
    public DbObjectTypeEnum producerType;
    public DbObjectTypeEnum consumerType;

    /** The timer instance row of this event (every field but eventData). */
    public TimerInstanceStruct updateDBObject() {
        // Builds a new struct on each call. eventData is never copied into it, so a caller that
        // needs the bytes in the row must set them itself.
        TimerInstanceStruct tis = new TimerInstanceStruct();
        tis.timerInstanceId = timerInstanceId;
        tis.timerDefinitionId = timerDefinitionId;
        tis.timerTypeId = timerTypeId;
        tis.realTimeInMillis = realTimeInMillis;
        tis.deltaTimeInMillis = deltaTimeInMillis;
        tis.timestamp = timestamp;
        tis.producerId = producerId;
        tis.consumerId = consumerId;
        tis.processInstanceId = processInstanceId;
        tis.eventType = eventType;
        tis.responsible = responsible;
        tis.eventCode = eventCode;
        // Copied as it stands, so the row of a timer that has not fired keeps 0.
        tis.isHandled = isHandled;
        tis.producerType = producerType;
        tis.consumerType = consumerType;
        return tis;
    }
}
