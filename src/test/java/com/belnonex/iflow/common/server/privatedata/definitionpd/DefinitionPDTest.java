package com.belnonex.iflow.common.server.privatedata.definitionpd;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;
import org.junit.Test;

public class DefinitionPDTest {

  /**
   * Builds one branch with the public fields the XML must restore.
   */
  private static ConditionSplitBranchInfo branch(String label, int operand, Object value, boolean isDefault) {
    ConditionSplitBranchInfo bi = new ConditionSplitBranchInfo();
    bi.arrowLabel = label;
    bi.comparisionOperandValue = operand;
    bi.comparisionValue = value;
    bi.isDefault = isDefault;
    return bi;
  }

  @Test
  public void conditionSplitKeepsBranchOrderAndValueTypes() throws Exception {
    ConditionSplitDPD dpd = new ConditionSplitDPD("\u91d1\u984d");
    // One value per type the XML must bring back as the same class, since equals fails across
    // Integer and Long. BigDecimal equals also compares scale, so "2.50" must not come back as
    // "2.5".
    Object[] values = {Integer.valueOf(7), Long.valueOf(1L << 40), Float.valueOf(0.1f),
        new BigDecimal("2.50"), Boolean.TRUE, new Date(1234567890123L), "\u958b\u653e", null};
    for (int i = 0; i < values.length; i++)
      dpd.getAllBranchInfos().addElement(branch("arrow" + i, i % 6, values[i], i == 7));

    ConditionSplitDPD back = ConditionSplitDPD.convertFromXML(ConditionSplitDPD.convertToXML(dpd));

    assertEquals("\u91d1\u984d", back.getConditionAttribute());
    Vector branches = back.getAllBranchInfos();
    // Branch order is kept, so the branches are checked by position.
    assertEquals(values.length, branches.size());
    for (int i = 0; i < values.length; i++) {
      ConditionSplitBranchInfo bi = (ConditionSplitBranchInfo) branches.elementAt(i);
      assertEquals("arrow" + i, bi.arrowLabel);
      assertEquals(i % 6, bi.comparisionOperandValue);
      assertEquals(values[i], bi.comparisionValue);
      assertEquals(i == 7, bi.isDefault);
    }
  }

  @Test
  public void votingSpecAndDataMappingRoundTrip() throws Exception {
    VotingSpecDPD spec = new VotingSpecDPD();
    spec.evaluateRulesMode = 102;
    spec.defaultChoice = "reject";
    VotingRuleDPD rule = new VotingRuleDPD();
    rule.arrowLabel = "\u627f\u8a8d";
    rule.threshold = 60;
    rule.type = 1;
    spec.votingRuleVec.addElement(rule);
    VotingSpecDPD vback = VotingSpecDPD.convertFromXML(VotingSpecDPD.convertToXML(spec));
    assertEquals(102, vback.evaluateRulesMode);
    assertEquals("reject", vback.defaultChoice);
    VotingRuleDPD rback = (VotingRuleDPD) vback.votingRuleVec.elementAt(0);
    assertEquals("\u627f\u8a8d", rback.arrowLabel);
    assertEquals(60, rback.threshold);
    assertEquals(1, rback.type);

    SubProcessPD pd = new SubProcessPD();
    DataMappingElement dme = new DataMappingElement();
    dme.sourceDataSetElementName = "amount";
    dme.targetDataSetElementName = "\u91d1\u984d";
    dme.fromTarget = true;
    pd.getDataMapping().getDataMappingElements().addElement(dme);
    String xml = SubProcessPD.convertToXML(pd);
    DataMappingElement mback = (DataMappingElement)
        SubProcessPD.convertFromXML(xml).getDataMapping().getDataMappingElements().elementAt(0);
    assertEquals("amount", mback.sourceDataSetElementName);
    assertEquals("\u91d1\u984d", mback.targetDataSetElementName);
    assertTrue(mback.fromTarget);
    // XML written by SubProcessPD is refused by ChainedProcessPD with code 10421 rather than read
    // as a chained process.
    try {
      ChainedProcessPD.convertFromXML(xml);
      fail();
    } catch (PrivateDataException e) {
      assertEquals(10421, e.getErrorCode());
    }
  }
}
