package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.*;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;

import org.junit.Test;

public class WFSessionImplTest {

  @Test
  public void clearingOwnCacheKeepsEntriesOfOtherContexts() {
    ProcessInstanceStruct mine = new ProcessInstanceStruct();
    mine.processInstanceId = 1;
    ProcessInstanceStruct other = new ProcessInstanceStruct();
    other.processInstanceId = 2;
    // Two entries in the shared static cache, keyed as "id:context" ("1:7" and "2:17").
    ProcessInstanceProxy.makeArchivedProcessInstanceProxy(mine, "7");
    ProcessInstanceProxy.makeArchivedProcessInstanceProxy(other, "17");
    try {
      WFSessionImpl session = new WFSessionImpl();
      session._context = "7";
      // Clearing must match the whole context and not a suffix of it.
      session.clearPdPiCache(false);
      assertFalse(ProcessInstanceProxy.procInstCache.containsKey("1:7"));
      // context "17" ends with "7" but belongs to another session
      assertTrue(ProcessInstanceProxy.procInstCache.containsKey("2:17"));
    } finally {
      // The cache is static, so entries left behind would leak into other tests.
      ProcessInstanceProxy.procInstCache.remove("1:7");
      ProcessInstanceProxy.procInstCache.remove("2:17");
    }
  }
}
