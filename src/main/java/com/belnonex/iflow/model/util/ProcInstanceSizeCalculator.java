package com.belnonex.iflow.model.util;

import com.belnonex.iflow.model.wfcore.ProcessInstanceImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * Measures how large a process instance is when it is sent to the server, so that an edit too
 * large to be stored can be refused on the client.
 */
public class ProcInstanceSizeCalculator {

  /** The size depends on the instance alone; the session is not needed. */
  public ProcInstanceSizeCalculator(WFSessionImpl wfs) {
  }

  /** The number of bytes of the instance's struct in serialized form. */
  public static long sizeOfProcessInstance(ProcessInstanceImpl pi) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    // Only the struct is written, so the result is the serialized struct plus the stream header.
    out.writeObject(pi.getStruct());
    // Closed before the size is read so that buffered block data reaches the byte array.
    out.close();
    return bytes.size();
  }
}
