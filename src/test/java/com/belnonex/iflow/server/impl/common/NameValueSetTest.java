package com.belnonex.iflow.server.impl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;

import org.junit.Test;

public class NameValueSetTest {

  /** A name already in the set is rejected with 10461 and the first value stays. */
  @Test
  public void duplicateNameIsRejectedWith10461() throws Exception {
    // The first entry goes in through the struct overload and the duplicate through the
    // five-argument one, so the name check holds across both.
    NameValueSet nvs = new NameValueSet();
    nvs.add(new NameValueStruct("amount", "1", 2));
    try {
      // Same name with a different value: the call must throw before anything is replaced, as the
      // last assertion shows.
      nvs.add("amount", "2", 2, 0, null);
      fail();
    } catch (ServerOperationFailed e) {
      assertEquals(10461, e.getErrorCode());
    }
    assertEquals("1", nvs.get("amount").ve.value);
  }

  /** modify with a type adds a missing name; without a type it keeps the type and needs the name (10460). */
  @Test
  public void modifyAddsWithTypeAndRequiresNameWithout() throws Exception {
    NameValueSet nvs = new NameValueSet();
    nvs.modify("due", "5", 9);
    // No type is given here, so the type 9 from the call before must stay, as the whole-struct
    // equality checks.
    nvs.modify("due", "6");
    assertEquals(new NameValueStruct("due", "6", 9), nvs.getAll()[0]);
    try {
      // Without a type a missing name is not added but fails with 10460.
      nvs.modify("missing", "1");
      fail();
    } catch (ServerOperationFailed e) {
      assertEquals(10460, e.getErrorCode());
    }
  }
}
