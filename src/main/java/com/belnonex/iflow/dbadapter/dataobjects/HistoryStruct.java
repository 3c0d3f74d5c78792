package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * One history event of a process instance. Events sort by historyId, the order in which they
 * were recorded (then by timestamp).
 */
public class HistoryStruct implements Serializable, Comparable<HistoryStruct> {

  public long historyId;
  public long timestamp;
  public long producerId;
  public long consumerId;
  public long processInstanceId;
  public String eventType;
  public String responsible;
  public String serverName;
  public int eventCode;
  public int isHandled;
  public byte[] eventData;
  public DbObjectTypeEnum producerType;
  public DbObjectTypeEnum consumerType;

  public int compareTo(HistoryStruct other) {
    // Compares the two values directly instead of subtracting them, so ids far apart cannot
    // overflow the result. Timestamp decides only between equal historyIds.
    if (historyId != other.historyId) {
      return historyId < other.historyId ? -1 : 1;
    }
    return Long.compare(timestamp, other.timestamp);
  }
}
