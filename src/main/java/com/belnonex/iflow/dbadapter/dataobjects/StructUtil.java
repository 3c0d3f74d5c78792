package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Deep copy and content comparison of the data structs.
 */
final class StructUtil {

  private StructUtil() {
  }

  /**
   * @return a deep copy of the struct, made by serializing it
   */
  static Object deepCopy(Serializable struct) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      // Every reachable object must be Serializable; a NotSerializableException becomes the
      // IllegalStateException below.
      oos.writeObject(struct);
      oos.close();
      // Read back from the bytes just written, so the copy shares no object with the original.
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
      return ois.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("cannot copy " + struct.getClass().getName(), e);
    }
  }

  /**
   * Compares two structs field by field, going into arrays and nested structs.
   *
   * @return true when both hold the same values
   */
  static boolean sameContent(Object a, Object b) {
    if (a == b) {
      return true;
    }
    // Different classes never match, even a subclass holding the same values.
    if (a == null || b == null || a.getClass() != b.getClass()) {
      return false;
    }
    Class<?> c = a.getClass();
    if (c.isArray()) {
      int length = Array.getLength(a);
      if (length != Array.getLength(b)) {
        return false;
      }
      for (int i = 0; i < length; i++) {
        if (!sameContent(Array.get(a, i), Array.get(b, i))) {
          return false;
        }
      }
      return true;
    }
    // Classes outside this package (String, boxed numbers, enums) are compared by equals.
    // Field.get boxes primitive fields, so they arrive here too.
    if (c.getPackage() != StructUtil.class.getPackage()) {
      return a.equals(b);
    }
    // Only declared fields: fields inherited from a superclass are not compared.
    Field[] fields = c.getDeclaredFields();
    try {
      for (int i = 0; i < fields.length; i++) {
        // Static fields such as serialVersionUID are not content.
        if (Modifier.isStatic(fields[i].getModifiers())) {
          continue;
        }
        // Needed for the private fields.
        fields[i].setAccessible(true);
        if (!sameContent(fields[i].get(a), fields[i].get(b))) {
          return false;
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("cannot compare " + c.getName(), e);
    }
    return true;
  }
}
