package com.belnonex.iflow.common.locale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageCatalogTest {

  @Test
  public void textMissingFromTheCatalogIsTheKeyItself() {
    assertEquals("Not in the bundle", new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings")
        .getMsg("Not in the bundle"));
    // A bundle that does not exist also falls back to the key.
    assertEquals("Save", new MessageCatalog("no.such.Bundle").getMsg("Save"));
  }
}
