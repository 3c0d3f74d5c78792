package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.TriggerDef;

/**
 * A trigger of a plan (node id -1) or of one of its nodes. Its values are read from the
 * trigger definition the plan's proxy holds, and written into it while the plan is edited.
 */
public class TriggerDefImpl implements TriggerDef {

  /**
   * Only the ids are kept; every read and write goes through getMyStruct, so values always come
   * from the proxy's current trigger array.
   */
  private PlanImpl _plan;
  private long _nodeId;
  private long _triggerId;

  /**
   * A nodeId of -1 selects the plan's own triggers; any other value is taken as a node id of the
   * plan.
   */
  TriggerDefImpl(PlanImpl plan, long nodeId, long triggerId) {
    _plan = plan;
    _nodeId = nodeId;
    _triggerId = triggerId;
  }

  /** Stamps the plan id and the owning activity id (-1 for a plan trigger) into the trigger. */
  static TriggerDefinitionStruct updateIds(TriggerDefinitionStruct trigger, long pdId, long adId) {
    trigger.processDefinitionId = pdId;
    trigger.activityDefinitionId = adId;
    return trigger;
  }

  public long getId() {
    return _triggerId;
  }

  public String getName() throws ModelException {
    return getMyStruct().label;
  }

  /** Names must be given and at most 64 characters; only while the plan is edited (20016). */
  public void setName(String name) throws ModelException {
    Log.println(2, "TriggerDefImpl.setName");
    // The name is checked before the edit mode, so a bad name reports 19508 or 18043 even when the
    // plan is not being edited.
    validateName(name);
    if (!_plan.isInEditMode()) {
      ModelInternalException mie = new ModelInternalException(20016);
      Log.println(0, "TriggerDefImpl.setName: " + mie);
      throw mie;
    }
    // Writes into the struct held by the proxy, so the change lives there, not in this object.
    getMyStruct().label = name;
  }

  public String getDefinition() throws ModelException {
    return getMyStruct().definition;
  }

  /** Only while the plan is edited (20016). */
  public void setDefinition(String definition) throws ModelException {
    Log.println(2, "TriggerDefImpl.setDefinition");
    if (!_plan.isInEditMode()) {
      ModelInternalException mie = new ModelInternalException(20016);
      Log.println(0, "TriggerDefImpl.setDefinition: " + mie);
      throw mie;
    }
    // Null and any length are accepted here; unlike the name, the definition is not checked.
    getMyStruct().definition = definition;
  }

  /** The trigger definition, as the plan's proxy holds it; 21031 if it is gone. */
  TriggerDefinitionStruct getMyStruct() throws ModelException {
    TriggerDefinitionStruct[] triggers;
    if (_nodeId == -1) {
      ProcessDefinitionStruct pds = _plan.getMyStruct();
      triggers = pds.triggerDefinitions;
    } else {
      // A new NodeImpl is made on each call; nothing is cached here.
      triggers = new NodeImpl(_plan, _nodeId).getMyStruct().triggerDefinitions;
    }
    // A null array is treated like an empty one: the loop does not run and 21031 follows.
    for (int i = 0; triggers != null && i < triggers.length; i++) {
      // The first trigger with a matching id is returned.
      if (triggers[i].id == _triggerId) return triggers[i];
    }
    ModelException me = new ModelException(21031L, Long.toString(_triggerId));
    Log.println(0, "TriggerDefImpl.getMyStruct: " + me);
    throw me;
  }

  static void validateName(String name) throws ModelException {
    if (name == null || name.length() == 0) {
      ModelException me = new ModelException(19508L, "trigger name");
      Log.println(0, "TriggerDefImpl.validateName: " + me);
      throw me;
    }
    // 64 characters are allowed, 65 are not; length counts UTF-16 chars.
    if (name.length() > 64) {
      ModelException me = new ModelException(18043);
      me.setParam(0, "Trigger name");
      me.setParam(1, name);
      me.setParam(2, Integer.toString(64));
      Log.println(0, "TriggerDefImpl.validateName: " + me);
      throw me;
    }
  }
}
