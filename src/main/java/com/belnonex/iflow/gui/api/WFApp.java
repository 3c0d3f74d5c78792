package com.belnonex.iflow.gui.api;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFSession;

/**
 * The client application behind the plan view: its session and the plan it shows, which the
 * plan view's dialogs and their tabs read and change.
 */
public interface WFApp {

  /** The plan shown, or null when none is. */
  Plan getPlan();

  WFSession getWFSession();

  /** The plan shown, as the struct its plan object holds (what the user changes is in it). */
  ProcessDefinitionStruct getPlanDetails() throws ModelException;
}
