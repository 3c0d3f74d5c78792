package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingRuleDPD;
import com.belnonex.iflow.model.workflow.VotingRule;

/**
 * The voting rule of one outgoing arrow of a voting node, read from the node's voting spec.
 */
public class VotingRuleImpl implements VotingRule {

  private VotingRuleDPD _rule;

  VotingRuleImpl(VotingRuleDPD rule) {
    _rule = rule;
  }

  /**
   * Read from the held rule on each call, so a later change to that rule shows here.
   */
  public String getArrowName() {
    return _rule.arrowLabel;
  }
}
