package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A process instance with its activities, arrows, timers, data set and custom fields. State
 * codes: 0 Open, 1 NotRunning, 2 NotStarted, 3 Created, 4 Initialized, 5 Dormant, 6 Locked,
 * 7 Running, 8 Closed, 9 Completed, 10 Error, 11 Aborted. owners is a comma separated list;
 * attachments are a serialized ProcessInstancePD.
 */
public class ProcessInstanceStruct implements Serializable {

  public long processInstanceId;
  public long processDefinitionId;
  public long parentId;
  public long createdTime;
  public long closedTime;
  public long flags;
  public int state;
  public int priority;
  public int sequenceId;
  public String initiator;
  public String label;
  public String title;
  public String description;
  public String owners;
  public String parentProcessURI;
  public byte[] attachments;
  public ActivityInstanceStruct[] activities;
  public ArrowInstanceStruct[] arrows;
  public TimerInstanceStruct[] timers;
  public HistoryStruct[] historys;
  public DataSetInstanceStruct dataSet;
  public NameValueStruct[] customFields;

  /**
   * @return a deep copy of this instance
   */
  public ProcessInstanceStruct cloneStruct() {
    // Serializes and reads back; every reachable part must be Serializable, else
    // IllegalStateException.
    return (ProcessInstanceStruct) StructUtil.deepCopy(this);
  }

  /**
   * Maps the ids of the plan this instance refers to (the plan, its activities, arrows and
   * timers) to their new ids, after the plan was renumbered with the same allocator. A timer
   * held both by the instance and by an activity is mapped once.
   */
  public void updateDefinitionIds(IdAllocator ids) throws Exception {
    // The instance's own id and its parts' instance ids stay; only references into the plan
    // change.
    processDefinitionId = ids.getNewId(processDefinitionId);
    // By identity, because one timer object may sit both in timers and in an activity's timers.
    // Mapping it twice would look up the new id again: old 10 to new 20, then 20 through the
    // allocator once more.
    Set<TimerInstanceStruct> mappedTimers = Collections.newSetFromMap(new IdentityHashMap<>());
    updateTimerIds(timers, ids, mappedTimers);
    if (activities != null) {
      for (int i = 0; i < activities.length; i++) {
        // Activities are reached through getters and setters, unlike the other parts.
        activities[i].setActivityDefinitionId(ids.getNewId(activities[i].getActivityDefinitionId()));
        updateTimerIds(activities[i].getTimers(), ids, mappedTimers);
      }
    }
    if (arrows != null) {
      for (int i = 0; i < arrows.length; i++) {
        arrows[i].arrowDefinitionId = ids.getNewId(arrows[i].arrowDefinitionId);
      }
    }
  }

  private static void updateTimerIds(TimerInstanceStruct[] timerList, IdAllocator ids,
      Set<TimerInstanceStruct> mappedTimers) throws Exception {
    if (timerList == null) {
      return;
    }
    for (int i = 0; i < timerList.length; i++) {
      // add gives false for a timer object already mapped.
      if (mappedTimers.add(timerList[i])) {
        timerList[i].timerDefinitionId = ids.getNewId(timerList[i].timerDefinitionId);
      }
    }
  }
}
