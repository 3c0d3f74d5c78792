package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * Hands out ids while a plan or an instance is renumbered on the client.
 */
public interface IdAllocator {

  /**
   * @return a new unique id
   */
  long getUniqueId() throws Exception;

  /**
   * @return the new id for oldId; the same old id always gives the same new id
   */
  long getNewId(long oldId) throws Exception;
}
