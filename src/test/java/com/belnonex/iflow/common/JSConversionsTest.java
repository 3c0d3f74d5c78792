package com.belnonex.iflow.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JSConversionsTest {

  @Test
  public void undoesTheQuotingOfAnArgumentListAndLeavesAUdaNameAsItIs() {
    String text = "a \"b\" \\ <c>\n\u0001";
    String[] list = Utils.getParametersList(Utils.makeETags(text, true) + Utils.makeETags("sec", false));
    assertEquals(text, JSConversions.unquote4JS(list[0]));
    assertEquals("sec", JSConversions.unquote4JS(list[1]));
    assertEquals("it's", JSConversions.unquote4JS("'it\\'s'"));
  }
}
