package com.belnonex.iflow.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class UtilsTest {

  /** Date texts become milliseconds; milliseconds (also a script's 1.7E12) and blanks stay; other text fails. */
  @Test
  public void dateValuesBecomeMilliseconds() throws Exception {
    assertEquals("1700000000000", Utils.getTimeForDateType(new Date(1700000000000L).toString()));
    assertEquals("1700000000000", Utils.getTimeForDateType("1700000000000"));
    // Scientific notation is accepted: 1.7E12 is 1700000000000.
    assertEquals("1700000000000", Utils.getTimeForDateType("1.7E12"));
    // Empty text stays empty instead of failing.
    assertEquals("", Utils.getTimeForDateType(""));
    // a date with its time cut short is no date of a known form, not its midnight
    for (String text : new String[] {"next week", "2024-01-05 10:30"}) {
      try {
        Utils.getTimeForDateType(text);
        fail(text);
      } catch (ParseException expected) {
      }
    }
  }

  /** Quoted entries are JavaScript literals of any text (even one holding the end tag); unquoted ones stay as given. */
  @Test
  public void argumentListEntriesRoundTrip() throws Exception {
    String text = "say \"hi\" </E> \\ \n\tend";
    // A null quoted entry comes back as an empty literal.
    String list = Utils.makeETags(text, true) + Utils.makeETags(null, true) + Utils.makeETags("sec", false);
    String[] items = Utils.getParametersList(list);
    assertEquals(3, items.length);
    // Evaluating with Rhino shows that the entry is a valid JavaScript literal of exactly the
    // original text.
    assertEquals(text, evalJS(items[0]));
    assertEquals("", evalJS(items[1]));
    // Unquoted entries are compared as they are, without evaluation.
    assertEquals("sec", items[2]);
  }

  private static String evalJS(String literal) throws Exception {
    Context cx = Context.enter();
    try {
      Scriptable scope = cx.initStandardObjects(null);
      return Context.toString(cx.evaluateString(scope, literal, "arg", 1, null));
    } finally {
      // Pairs with Context.enter on this thread, even when evaluation throws.
      Context.exit();
    }
  }
}
