package com.belnonex.iflow.diradapter.dataobjects;

import java.io.Serializable;

/**
 * One attribute (name and value) of a user profile in the directory.
 */
public class AttributeData implements Serializable {

  /**
   * Attribute name without the profile prefix; it may hold dots.
   */
  public String name;
  /**
   * Null in an update removes the attribute.
   */
  public String value;
}
