package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Plan;

/**
 * A plan trigger of type 0: an external event that starts a process of the plan.
 */
public class StartProcessTriggerDefImpl extends TriggerDefImpl {

  /** The plan's trigger of that id, which must be of type 0 (21030). */
  StartProcessTriggerDefImpl(Plan plan, long triggerDefinitionId) throws ModelException {
    // The plan must be a PlanImpl, or the cast throws ClassCastException.
    super((PlanImpl) plan, -1, triggerDefinitionId);
    // The type is read back from the stored trigger, so a trigger of another type fails here with
    // 21030 after the base object is built.
    int type = getMyStruct().typeId;
    if (type != 0) {
      ModelException me = new ModelException(21030L, Integer.toString(type));
      me.setParam(1, "start process triggers");
      Log.println(0, "StartProcessTriggerDefImpl.<constructor>: " + me);
      throw me;
    }
  }
}
