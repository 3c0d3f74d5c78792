package com.belnonex.iflow.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest {

  @Test
  public void removeWaitsForAppendAndShutdownReleasesIt() throws Exception {
    final Queue q = new Queue();
    final Object[] got = new Object[3];
    Thread reader = new Thread() {
      public void run() {
        try {
          got[0] = q.remove();
          got[1] = q.remove();
          got[2] = q.remove();
        } catch (InterruptedException e) {
        }
      }
    };
    reader.start();
    q.append("a");
    q.append("b");
    // the reader takes both, then waits for a third
    do {
      Thread.sleep(50);
    } while (reader.getState() != Thread.State.WAITING);
    q.shutdown();
    reader.join(5000);
    assertFalse(reader.isAlive());
    assertEquals("a", got[0]);
    assertEquals("b", got[1]);
    // After shutdown the blocked remove returns null instead of an item.
    assertNull(got[2]);
  }
}
