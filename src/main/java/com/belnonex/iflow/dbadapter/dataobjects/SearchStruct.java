package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A saved search query of a user, found by user, query name and query type.
 */
public class SearchStruct implements Serializable {

  public String userId;
  public String queryName;
  public String queryType;
  public String query;
  /**
   * Saving a default clears the user's other default of the same query type.
   */
  public boolean isDefault;
}
