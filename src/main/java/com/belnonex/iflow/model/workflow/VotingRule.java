package com.belnonex.iflow.model.workflow;

/**
 * The voting rule of one outgoing arrow of a voting node.
 */
public interface VotingRule {

  String getArrowName();
}
