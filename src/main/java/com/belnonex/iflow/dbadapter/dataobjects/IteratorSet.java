package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * One block of rows read for an element iterator, with the column names.
 */
public class IteratorSet implements Serializable {

  public String[] names;
  /**
   * One names array serves all the rows of this block.
   */
  public ValueElement[][] rows;
}
