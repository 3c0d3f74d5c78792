package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A plan (process definition) with its activities, arrows, timers, triggers, data set and custom
 * fields. State: 1 published, 2 private.
 */
public class ProcessDefinitionStruct implements Serializable {

  public long processDefinitionId;
  public long creationTime;
  public int state;
  public int sequenceId;
  public int majorVersion;
  public int minorVersion;
  public String label;
  public String title;
  public String description;
  public String owner;
  public String parentVersion;
  public String versionComment;
  public String initScript;
  public String commitScript;
  public String initJavaActionSet;
  public String commitJavaActionSet;
  public ActivityDefinitionStruct[] activityDefinitions;
  public ArrowDefinitionStruct[] arrowDefinitions;
  public ProcessTimerDefinitionStruct[] timerDefinitions;
  public TriggerDefinitionStruct[] triggerDefinitions;
  public DataSetDefinitionStruct dataset;
  public NameValueStruct[] customFields;

  /**
   * @return a deep copy of this plan
   */
  public ProcessDefinitionStruct cloneStruct() {
    // Serializes and reads back, so no part is shared with this plan; every reachable part must be
    // Serializable, else IllegalStateException.
    return (ProcessDefinitionStruct) StructUtil.deepCopy(this);
  }

  /**
   * @return true when the other plan holds the same values in every field, down to its parts
   */
  public boolean equalsContent(ProcessDefinitionStruct other) {
    // Compares through StructUtil field by field, not by equals; a null other gives false.
    return StructUtil.sameContent(this, other);
  }

  /**
   * Gives the plan and its activities, arrows, timers and triggers new ids from the allocator.
   * The allocator maps an old id always to the same new id, so the arrows' ends and the parts'
   * references to the plan and to their activity follow.
   */
  public void changeDefinitionIds(IdAllocator ids) throws Exception {
    // The plan id goes first because every loop below copies it into the parts. A failing
    // allocator leaves the struct partly renumbered.
    processDefinitionId = ids.getNewId(processDefinitionId);
    if (dataset != null) {
      // The plan's data set goes by the plan's id, an activity's data set by its activity's id.
      dataset.definitionId = processDefinitionId;
    }
    if (activityDefinitions != null) {
      for (int i = 0; i < activityDefinitions.length; i++) {
        ActivityDefinitionStruct ads = activityDefinitions[i];
        ads.activityDefinitionId = ids.getNewId(ads.activityDefinitionId);
        ads.processDefinitionId = processDefinitionId;
        if (ads.dataset != null) {
          ads.dataset.definitionId = ads.activityDefinitionId;
        }
        if (ads.timerDefinitions != null) {
          for (int k = 0; k < ads.timerDefinitions.length; k++) {
            ads.timerDefinitions[k].timerDefinitionId = ids.getNewId(ads.timerDefinitions[k].timerDefinitionId);
            // Activity timers take their activity's new id, which is already set above.
            ads.timerDefinitions[k].activityDefinitionId = ads.activityDefinitionId;
          }
        }
        changeTriggerIds(ads.triggerDefinitions, ids, ads.activityDefinitionId);
      }
    }
    if (arrowDefinitions != null) {
      for (int i = 0; i < arrowDefinitions.length; i++) {
        ArrowDefinitionStruct arrow = arrowDefinitions[i];
        arrow.arrowDefinitionId = ids.getNewId(arrow.arrowDefinitionId);
        arrow.processDefinitionId = processDefinitionId;
        // Ends go through the same allocator as the activities, so they land on the activities'
        // new ids.
        arrow.srcActivityDefinitionId = ids.getNewId(arrow.srcActivityDefinitionId);
        arrow.targetActivityDefinitionId = ids.getNewId(arrow.targetActivityDefinitionId);
      }
    }
    if (timerDefinitions != null) {
      for (int i = 0; i < timerDefinitions.length; i++) {
        timerDefinitions[i].timerDefinitionId = ids.getNewId(timerDefinitions[i].timerDefinitionId);
        timerDefinitions[i].processDefinitionId = processDefinitionId;
      }
    }
    // -1 marks the plan's own triggers, as they are stored in the database.
    changeTriggerIds(triggerDefinitions, ids, -1);
  }

  private void changeTriggerIds(TriggerDefinitionStruct[] triggers, IdAllocator ids, long activityDefinitionId)
      throws Exception {
    if (triggers == null) {
      return;
    }
    for (int i = 0; i < triggers.length; i++) {
      triggers[i].id = ids.getNewId(triggers[i].id);
      triggers[i].processDefinitionId = processDefinitionId;
      triggers[i].activityDefinitionId = activityDefinitionId;
    }
  }
}
