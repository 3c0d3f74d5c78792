package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * An archived process instance: its ids, times, name and XML form.
 */
public class ArchivedProcessInstanceStruct implements Serializable {

  public long id;
  public long processDefinitionId;
  public long timeCreated;
  public long timeCompleted;
  public String label;
  /**
   * The instance itself is only in xmlString. The other fields describe it.
   */
  public String xmlString;
}
