package com.belnonex.iflow.common;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import org.junit.Test;

public class ObjectIDRangeTest {

  @Test
  public void consumeHandsOutTheRangeThenFails() throws Exception {
    ObjectIDRange range = new ObjectIDRange();
    range.idRangeStart = 10;
    range.idRangeEnd = 12;
    // The start is inclusive and the end exclusive: 10 to 12 hands out 10 and 11, then fails.
    assertEquals(10, range.consume());
    assertEquals(11, range.consume());
    try {
      range.consume();
      fail("range end is exclusive");
    } catch (ServerOperationFailed sof) {
      assertEquals(ErrorMessage.DATABASE_ALLOCATE_ID_RANGE_FAILED, sof.getErrorCode());
    }
  }
}
