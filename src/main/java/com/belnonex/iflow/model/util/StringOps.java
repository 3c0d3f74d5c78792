package com.belnonex.iflow.model.util;

import java.util.LinkedHashSet;

/**
 * String helpers of the client model.
 */
public class StringOps {

  /**
   * Joins the values into one comma separated list, keeping the first of each repeated value:
   * {"ann", "bob", "ann"} gives "ann,bob".
   */
  public static String makeUnique(String[] values) {
    // Keeps insertion order, so each value stays where it first appeared; an empty array gives an
    // empty string.
    LinkedHashSet unique = new LinkedHashSet();
    for (int i = 0; i < values.length; i++) unique.add(values[i]);
    return String.join(",", unique);
  }
}
