package com.belnonex.iflow.common;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.util.ModelInternalException;
import org.junit.Test;

public class ErrorMessageTest {

  @Test
  public void looksUpTextByCodeAndSetsParameters() {
    assertTrue(ErrorMessage.errorCodeExists(10118));
    assertFalse(ErrorMessage.getErrorString(10118).startsWith("Error 10118"));
    // An unknown code gives only the prefix followed by empty text.
    assertEquals("Error 99999: ", ErrorMessage.getErrorString(99999));

    ServerOperationFailed sof = new ServerOperationFailed(10118, "bob");
    sof.setParam(1, "42");
    assertEquals(10118, sof.getErrorCode());
    assertTrue(sof.getMessage(), sof.getMessage().contains("bob"));
    assertTrue(sof.getMessage(), sof.getMessage().contains("42"));
    // Every placeholder must have been replaced by its parameter.
    assertFalse(sof.getMessage(), sof.getMessage().contains("{"));
  }

  @Test
  public void wrappingKeepsTheCodeAndTheText() {
    ServerOperationFailed inner = new ServerOperationFailed(10118, "bob");
    // Wrapping copies both the code and the message of the inner exception.
    ServerOperationFailed outer = new ServerOperationFailed(inner);
    assertEquals(10118, outer.getErrorCode());
    assertEquals(inner.getMessage(), outer.getMessage());
    ModelInternalException me = new ModelInternalException(inner);
    // The model exception keeps the wrapped code too.
    assertEquals(10118, me.getErrorCode());
  }
}
