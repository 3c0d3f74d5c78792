package com.belnonex.iflow.common;

import static org.junit.Assert.*;

import java.util.Hashtable;
import org.junit.Test;

public class UdaNameSanitizerTest {

  @Test
  public void sanitizesNamesAndMapsThemBack() {
    // Dots are dropped, spaces are removed and underscores are kept.
    assertEquals("Order_No", UdaNameSanitizer.getSanitizedString("Order_No."));
    assertEquals("OrderNo", UdaNameSanitizer.getSanitizedString("Order No."));
    String[] names = {"Order No.", "Order-No", "amount"};
    Hashtable reverse = UdaNameSanitizer.getReverseLookup(names);
    // Each original name keeps its own entry.
    assertEquals(3, reverse.size());
    assertEquals("amount", reverse.get("amount"));
    assertTrue(reverse.containsValue("Order No.") && reverse.containsValue("Order-No"));
    Hashtable forward = UdaNameSanitizer.getForwardLookup(names);
    assertEquals("amount", forward.get("amount"));
    // Of these names, only Order-No is reported as a repeat.
    assertArrayEquals(new String[] {"Order-No"}, UdaNameSanitizer.getRepeatIdentifiers(names));
  }
}
