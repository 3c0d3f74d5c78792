package com.belnonex.iflow.dbadapter.dataobjects;

import java.io.Serializable;

/**
 * The data item values of a process or activity instance; value is a serialized NameValueSet.
 */
public class DataSetInstanceStruct implements Serializable {

  public long instanceId;
  /**
   * Bytes of a serialized NameValueSet.
   */
  public byte[] value;
}
