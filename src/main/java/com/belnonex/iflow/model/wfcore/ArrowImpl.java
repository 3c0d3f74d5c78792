package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;

/**
 * The rules for arrows (transitions) of a plan.
 */
public class ArrowImpl {

  /** Arrow names must be given and at most 30 characters long. */
  static void validateArrowName(String name) throws ModelException {
    // A name of only spaces counts as missing.
    if (name == null || name.trim().length() == 0) {
      ModelInternalException mie = new ModelInternalException(18041);
      Log.println(0, "ArrowImpl.validateArrowName: " + mie);
      throw mie;
    }
    // The limit counts the untrimmed name, so surrounding spaces count toward the 30.
    if (name.length() > 30) {
      ModelInternalException mie = new ModelInternalException(18043);
      // The parameters are what is named, the rejected value and the limit, as in the data item
      // name check.
      mie.setParam(0, "Arrow name");
      mie.setParam(1, name);
      mie.setParam(2, Integer.toString(30));
      Log.println(0, "ArrowImpl.validateArrowName: " + mie);
      throw mie;
    }
  }

  /** The only arrow type is 0, the plain arrow (ArrowTypeEnum.Arrow). */
  static void validateArrowType(int type) throws ModelException {
    if (type != 0) {
      ModelInternalException mie = new ModelInternalException(18076, Integer.toString(type));
      Log.println(0, "ArrowImpl.validateArrowType: " + mie);
      throw mie;
    }
  }
}
