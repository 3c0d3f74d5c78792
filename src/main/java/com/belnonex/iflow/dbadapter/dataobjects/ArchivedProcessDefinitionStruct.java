package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An archived plan: its id, name and XML form.
 */
public class ArchivedProcessDefinitionStruct implements Serializable {

  public long id;
  public String label;
  /**
   * The plan itself is only in xmlString. id and label are kept as separate fields.
   */
  public String xmlString;
}
