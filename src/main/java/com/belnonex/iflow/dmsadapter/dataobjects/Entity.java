package com.belnonex.iflow.dmsadapter.dataobjects;

import java.io.Serializable;

/**
 * An entry of the document store: a directory or a file, by name.
 */
public class Entity implements Serializable {

  public EntityTypeEnum type;
  /**
   * In getDocuments this holds the entry's full path, not only its last name.
   */
  public String name;

  public Entity(EntityTypeEnum type, String name) {
    this.type = type;
    this.name = name;
  }
}
