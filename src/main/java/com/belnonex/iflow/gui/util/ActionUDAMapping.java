package com.belnonex.iflow.gui.util;

/**
 * The outcome of the Java action dialog (ActionPropertyDtlsDlg) for its caller: whether the user
 * closed it with OK, so that the action it was given now holds the user's class, method and
 * argument mapping.
 */
public class ActionUDAMapping {

  /**
   * False unless OK closed the dialog; the action then keeps its earlier values.
   */
  public boolean updated;
}
