package com.belnonex.iflow.common.server.privatedata.instancepd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AndJoinIPDTest {

  /** The join fires only when every incoming arrow was handled; a repeated arrow counts once, also through the XML. */
  @Test
  public void allHandledOnlyWhenEveryArrowFired() throws Exception {
    AndJoinIPD ipd = new AndJoinIPD();
    ipd.addHandled(7);
    // The second add of arrow 7 must not count twice. The size check below expects 2 entries after
    // 7, 7 and 8.
    ipd.addHandled(7);
    assertFalse(ipd.isAllHandled(new long[] {7, 8}));
    AndJoinIPD back = (AndJoinIPD) AndJoinIPD.convertFromXML(AndJoinIPD.convertToXML(ipd));
    back.addHandled(8);
    assertTrue(back.isAllHandled(new long[] {7, 8}));
    assertEquals(2, back.arrowsHandled.size());
  }
}
