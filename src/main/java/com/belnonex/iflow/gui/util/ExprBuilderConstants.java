package com.belnonex.iflow.gui.util;

/**
 * Constants of the expression builder.
 */
public interface ExprBuilderConstants {

  /** Prefix of a process data item (UDA) in an expression. */
  String UDA_PREFIX = "uda.";
}
