package com.belnonex.iflow.model.workflow;

/**
 * The entries of a document store folder, or one checked-out document.
 */
public interface DMSEntityValue {

  /** The names (paths) of the entries; for a checked-out document, the path of its local copy. */
  String[] getNames();

  /** The EntityTypeEnum value of each entry, in the order of getNames. */
  int[] getTypes();
}
