package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;

/**
 * A node (activity definition) of a plan. Node types: 0 start, 1 exit, 2 activity, 4 AND,
 * 5 condition, 6 OR, 7 sub-process, 8 delay, 9 chained process, 10 voting activity,
 * 11 remote sub-process.
 */
public interface Node {

  long getNodeId();

  String getName();

  /**
   * One of the type codes listed above, e.g. 5 for a condition node.
   */
  int getType();

  boolean supportForm();

  boolean supportConditionSpec();

  boolean supportVoting();

  FormRef[] getForms() throws ModelInternalException;

  ConditionSpec getConditionSpec() throws ModelInternalException;

  /**
   * arrowName is the label of one outgoing arrow of the voting node.
   */
  VotingRule getVotingRule(String arrowName) throws ModelException;

  DataItemMappingElement[] getDataMappingElements() throws ModelException;

  JavaActionSet getPrologueJavaActionSet() throws ModelInternalException;

  JavaActionSet getRoleJavaActionSet() throws ModelInternalException;

  TimerDef[] getTimers() throws ModelException;

  TriggerDef addTrigger(String name, int type) throws ModelException;

  TriggerDef[] getTriggers() throws ModelException;

  void removeTrigger(long triggerId) throws ModelException;
}
