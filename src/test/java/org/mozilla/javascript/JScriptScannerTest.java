package org.mozilla.javascript;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.xml.js.JSFunction;
import com.belnonex.iflow.model.workflow.DataItemRef;
import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.Test;

public class JScriptScannerTest {

  private static DataItemRef uda(String name, String type) {
    return (DataItemRef) Proxy.newProxyInstance(DataItemRef.class.getClassLoader(),
        new Class[] {DataItemRef.class},
        (proxy, m, args) -> m.getName().equals("getName") ? name : m.getName().equals("getType") ? type : null);
  }

  private JScriptScanner scanner() throws Exception {
    Vector functions = new Vector();
    Vector params = new Vector();
    params.add("x");
    functions.add(new JSFunction("round", params, "Decimal"));
    Vector variables = new Vector();
    variables.add(uda("Amount", "BIGDECIMAL"));
    variables.add(uda("Count", "INTEGER"));
    variables.add(uda("Name", "STRING"));
    return new JScriptScanner(functions, variables);
  }

  @Test
  public void rewritesDecimalOperators() throws Exception {
    JScriptScanner s = scanner();
    String out = s.parse("uda.Amount * uda.Amount + round(uda.Amount) > uda.Amount", "expr", 0);
    assertTrue(out, out.contains("DecimalMultiply("));
    assertTrue(out, out.contains("DecimalAdd("));
    assertTrue(out, out.contains("DecimalCompare("));
    assertEquals("(DecimalSubtract(0,(uda.Amount)))", s.parse("-uda.Amount", "expr", 0));
    // integers count as decimal only with the option set
    assertFalse(s.parse("uda.Count + 1", "expr", 0).contains("Decimal"));
    s.setDeciamlOpt(true);
    assertTrue(s.parse("uda.Count + 1", "expr", 0).contains("DecimalAdd("));
    assertEquals("a > b", JScriptScanner.getRepresentation("/*a > b*/ x", "expr"));
  }

  @Test
  public void refusesUnknownDataItemsAndWrongArity() throws Exception {
    JScriptScanner s = scanner();
    try {
      s.parse("uda.Missing + 1", "expr", 0);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Missing"));
    }
    try {
      s.parse("round(uda.Amount, 2)", "expr", 0);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("round"));
    }
  }
}
