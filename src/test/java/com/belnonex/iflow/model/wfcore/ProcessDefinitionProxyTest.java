package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

import org.junit.Test;

/**
 * Checks the definition id a proxy accepts in a modify.
 */
public class ProcessDefinitionProxyTest {

  @Test
  public void aPlanTakesOnlyAStructOfItsOwnDefinition() throws Exception {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 10;
    ProcessDefinitionProxy proxy = ProcessDefinitionProxy.makeArchivedProcessDefinition(pds);
    proxy.edit(null);
    ProcessDefinitionStruct other = new ProcessDefinitionStruct();
    other.processDefinitionId = 99;
    try {
      // A struct of another definition is refused with its code, and the proxy keeps its own
      // definition 10.
      proxy.modifyProcessDefinition(other, null);
      fail("took the struct of definition 99");
    } catch (ServerOperationFailed e) {
      assertEquals(10002, e.getErrorCode());
    }
    assertEquals(10, proxy.getAllDetails(null).processDefinitionId);
  }
}
