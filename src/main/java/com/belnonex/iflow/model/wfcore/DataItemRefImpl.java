package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DataAttributes;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.DataItemRef;

import java.math.BigDecimal;

import org.w3c.dom.Document;

/**
 * A data item definition of a plan, read from the plan's data set element. Also converts the
 * model's type names (BOOLEAN, STRING, INTEGER, FLOAT, LONG, BIGDECIMAL, DATE) to and from the
 * server's type codes (0, 1, 2, 3, 4, 8, 9).
 */
public class DataItemRefImpl implements DataItemRef {

  /**
   * The index is the server type code: BOOLEAN 0, STRING 1, INTEGER 2, FLOAT 3, LONG 4, BIGDECIMAL
   * 8, DATE 9. Codes 5 to 7 have no name and are refused both ways.
   */
  private static final String[] TYPE_NAMES = {"BOOLEAN", "STRING", "INTEGER", "FLOAT", "LONG",
      null, null, null, "BIGDECIMAL", "DATE"};

  private DataSetDefinitionElementStruct _element;

  DataItemRefImpl(DataSetDefinitionElementStruct element) {
    _element = element;
  }

  public String getName() {
    return _element.name;
  }

  /** The model type name, or null for a type code the model does not know. */
  public String getType() {
    try {
      return convTypeServerToModel(_element.type);
    }
    catch (ModelInternalException e) {
      Log.println(0, "DataItemRefImpl.getType: " + e);
      return null;
    }
  }

  public String getValue() {
    return _element.value;
  }

  public boolean getDimension() {
    return _element.isDimension;
  }

  public boolean getMeasure() {
    return _element.isMeasure;
  }

  public boolean isReadOnly() {
    return _element.isReadOnly;
  }

  public boolean isWorkListUDA() {
    return _element.isWorkItemUDA;
  }

  public boolean isUdaTracking() {
    return _element.isUdaTracking;
  }

  public String getCubeNames() {
    return _element.cubeNames;
  }

  public String getAggregates() {
    return _element.aggregates;
  }

  /** The extended attributes as a DOM document, or null when the item has none. */
  public Document getExtendedAttributes() throws ModelException {
    // Null and empty both mean none, and no parse is tried.
    if (_element.extendedAttributes == null || _element.extendedAttributes.length() == 0) {
      return null;
    }
    try {
      return DOMUtils.convertStringToDocument(_element.extendedAttributes);
    }
    catch (Exception e) {
      ModelInternalException mie = new ModelInternalException(10017, e);
      Log.println(0, "DataItemRefImpl.getExtendedAttributes: " + mie);
      throw mie;
    }
  }

  /** The attribute word of this item's flags. */
  int getAttribute() {
    return getAttribute(_element);
  }

  /** Packs the read-only, work list and tracking flags of the element into its attribute word. */
  static int getAttribute(DataSetDefinitionElementStruct element) {
    // The flags are OR-ed together, so a read-only work list item sets both the READ_ONLY and
    // WORKLIST_UDA bits.
    int attribute = 0;
    if (element.isReadOnly) attribute |= DataAttributes.READ_ONLY;
    if (element.isWorkItemUDA) attribute |= DataAttributes.WORKLIST_UDA;
    if (element.isUdaTracking) attribute |= DataAttributes.UDA_TRACKING;
    return attribute;
  }

  static int convTypeModelToServer(String type) throws ModelInternalException {
    // A null type goes straight to the error. Names are compared case-sensitively, so "string" is
    // refused.
    for (int i = 0; type != null && i < TYPE_NAMES.length; i++) {
      if (type.equals(TYPE_NAMES[i])) return i;
    }
    ModelInternalException mie = new ModelInternalException(18086, type);
    Log.println(0, "DataItemRefImpl.convTypeModelToServer: " + mie);
    throw mie;
  }

  static String convTypeServerToModel(int type) throws ModelInternalException {
    // The range check and the null check keep out negatives, 5 to 7, and codes of 10 and up.
    if (type >= 0 && type < TYPE_NAMES.length && TYPE_NAMES[type] != null) return TYPE_NAMES[type];
    ModelInternalException mie = new ModelInternalException(18086, Integer.toString(type));
    Log.println(0, "DataItemRefImpl.convTypeServerToModel: " + mie);
    throw mie;
  }

  /** The value a new item of the server type starts with: false, zero, empty, or now for a date. */
  static String getDefaultValueForType(int type) throws ModelInternalException {
    switch (type) {
      case 0:
        return String.valueOf(false);
      case 1:
        return "";
      case 8:
        // Gives "0.00", so a new BIGDECIMAL item starts with two decimals.
        return new BigDecimal("0.00").toString();
      case 9:
        // A date is held as milliseconds since the epoch, so a new DATE item holds the moment it
        // was made.
        return String.valueOf(System.currentTimeMillis());
      default:
        // Called only to refuse an unknown code. INTEGER, FLOAT and LONG start as "0".
        convTypeServerToModel(type);
        return String.valueOf(0);
    }
  }

  /** Data item names are limited to 64 characters. */
  static void checkForMaxSize(String name) throws ModelException {
    // A null name passes. The limit counts characters, so 64 is allowed and 65 is refused.
    if (name != null && name.length() > 64) {
      ModelInternalException mie = new ModelInternalException(18043);
      mie.setParam(0, "Data item name");
      mie.setParam(1, name);
      mie.setParam(2, Integer.toString(64));
      Log.println(0, "DataItemRefImpl.checkForMaxSize: " + mie);
      throw mie;
    }
  }
}
