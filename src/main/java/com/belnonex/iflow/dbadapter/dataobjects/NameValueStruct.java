package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * A named value (data item, attachment, custom field); attribute holds the data item flags.
 * Two structs are equal when name, value, type and attribute are equal.
 */
public class NameValueStruct implements Serializable {

  /**
   * Fixed, so structs stored serialized in the database (the customFields columns) stay readable
   * after compatible changes to the class.
   */
  private static final long serialVersionUID = 1L;

  public String name;
  public ValueElement ve;
  public int attribute;

  public NameValueStruct() {
    // ve is never null after construction, so callers can set ve.value and ve.type at once.
    ve = new ValueElement();
  }

  public NameValueStruct(String name, String value, int type) {
    this();
    this.name = name;
    ve.value = value;
    ve.type = type;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof NameValueStruct)) {
      return false;
    }
    NameValueStruct other = (NameValueStruct) obj;
    return attribute == other.attribute
        && (name == null ? other.name == null : name.equals(other.name))
        && (ve == null ? other.ve == null : ve.equals(other.ve));
  }

  public int hashCode() {
    // attribute is left out of the hash, which still agrees with equals: equal structs share name
    // and ve.
    return (name == null ? 0 : name.hashCode()) * 31 + (ve == null ? 0 : ve.hashCode());
  }
}
