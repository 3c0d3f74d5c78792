package com.belnonex.iflow.server.dataobjects;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

public class ListFieldsEnumTest {

  @Test
  public void mapsIdsNamesAndUdaColumns() throws Exception {
    // the ids JSProcessLocatorObject writes as literals
    assertSame(ListFieldsEnum.LfWorkItemState, ListFieldsEnum.from_int(16));
    assertEquals("LfWorkItemLabel", ListFieldsEnum.from_int(19).toString());
    // Ids start at 0.
    assertEquals(0, ListFieldsEnum.LfProcessDefinitionId.value());
    // dates are compared as milliseconds, big decimals as text
    assertEquals(ListFieldsEnum.LfUdaLongValue.value(), ListFieldsEnum.getUdaValueColumnFromType(9));
    assertEquals(ListFieldsEnum.LfUdaStringValue.value(), ListFieldsEnum.getUdaValueColumnFromType(8));
    // An unknown id throws IllegalArgumentException instead of returning null.
    try {
      ListFieldsEnum.from_int(99);
      fail();
    } catch (IllegalArgumentException expected) {
    }

    // A serialized constant must read back as the very same instance, so == comparisons still hold
    // after deserialization.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(ListFieldsEnum.LfProcessInstanceId);
    out.close();
    Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertSame(ListFieldsEnum.LfProcessInstanceId, back);
  }
}
