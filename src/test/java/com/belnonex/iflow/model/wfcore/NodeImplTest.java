package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingSpecDPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;

import org.junit.Test;

public class NodeImplTest {

  /** A plan with an activity (id 11) and a voting node (id 12), held by an offline proxy. */
  private static ProcessDefinitionProxy proxy() throws Exception {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 10;
    pds.arrowDefinitions = new ArrowDefinitionStruct[0];
    pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
    pds.triggerDefinitions = new TriggerDefinitionStruct[0];
    pds.activityDefinitions = new ActivityDefinitionStruct[] {node(11, 2, "review"), node(12, 10, "vote")};
    // The voting node's rules live in its private data, starting from the default for its type,
    // 10.
    pds.activityDefinitions[1].privateData = NodeImpl.getDefaultPrivateData(10);
    return ProcessDefinitionProxy.makeArchivedProcessDefinition(pds);
  }

  private static ActivityDefinitionStruct node(long id, int type, String label) {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = id;
    ads.activityTypeId = type;
    ads.label = label;
    ads.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    ads.triggerDefinitions = new TriggerDefinitionStruct[0];
    return ads;
  }

  @Test
  public void changesGoIntoTheSharedProxyOnlyWhileThePlanIsEdited() throws Exception {
    ProcessDefinitionProxy proxy = proxy();
    try {
      // A freshly archived proxy is not being edited, so node changes are refused.
      new NodeImpl(new PlanImpl(proxy, null), 11).setName("approve");
      fail("changed a plan that is not edited");
    } catch (ModelException e) {
      assertEquals(20016, e.getErrorCode());
    }
    // After edit, node changes write straight into the structs this proxy holds.
    proxy.edit(null);
    new NodeImpl(new PlanImpl(proxy, null), 11).setName("approve");
    // a new plan and node object read the same struct
    assertEquals("approve", new NodeImpl(new PlanImpl(proxy, null), 11).getName());
    assertEquals("approve", proxy.getActivityDefinition(11).label);
  }

  @Test
  public void votingRulesFollowTheArrowsInEvaluationOrder() throws Exception {
    ProcessDefinitionProxy proxy = proxy();
    proxy.edit(null);
    NodeImpl vote = new NodeImpl(new PlanImpl(proxy, null), 12);
    vote.addVotingRuleForArrow("yes");
    vote.addVotingRuleForArrow("no");
    vote.setVotingRule("yes", 1, 60);
    vote.setEvaluationOrder(new String[] {"no", "yes"});
    vote.setDefaultChoice("yes");
    try {
      // A default choice needs a voting rule for an arrow of that name.
      vote.setDefaultChoice("maybe");
      fail("default choice without an arrow");
    } catch (ModelException e) {
      assertEquals(18106, e.getErrorCode());
    }
    // Deleting an arrow's rule also drops it from the evaluation order ({"no", "yes"} becomes
    // {"no"}) and clears the default choice that named it.
    vote.deleteVotingRuleForArrow("yes");
    assertArrayEquals(new String[] {"no"}, vote.getEvaluationOrder());
    // the spec is kept as the voting node's private data, the form the server reads
    VotingSpecDPD spec = VotingSpecDPD.convertFromXML(new String(proxy.getActivityDefinition(12).privateData, "UTF-8"));
    assertEquals(1, spec.votingRuleVec.size());
    assertNull(spec.defaultChoice);
    try {
      // Node 11 has type 2, not a voting node, so its voting rules cannot be read.
      new NodeImpl(new PlanImpl(proxy, null), 11).getVotingRules();
      fail("voting on an activity");
    } catch (ModelException e) {
      assertEquals(18108, e.getErrorCode());
    }
  }
}
