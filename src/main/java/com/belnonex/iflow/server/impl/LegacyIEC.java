package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

/**
 * The process data of a ServerEnactmentContextImpl's instance, as scripts (JSUDAObject) and
 * Java actions see it. A value set is stored at once, in the instance and in the database.
 */
public class LegacyIEC implements IflowEnactmentContextIntf {

    private ServerEnactmentContextImpl sec;

    public LegacyIEC(ServerEnactmentContextImpl sec) {
        this.sec = sec;
    }

    public String getProcessAttribute(String name) throws ServerOperationFailed {
        // Asks for a single name and returns the value of the only element in the answer.
        return sec.procInst.getProcessDataSetElements(new String[] { name })[0].ve.value;
    }

    public void setProcessAttribute(String name, String typeName, String value) throws ServerOperationFailed {
        NameValueStruct nv = new NameValueStruct();
        nv.name = name;
        nv.ve.value = value;
        // Stores one element per call, so each value set here is written before the next one is.
        sec.procInst.setProcessDataSetElements(new NameValueStruct[] { nv }, null);
    }

    public AVLElement[] getAllProcessAttributes() throws ServerOperationFailed {
        return sec.procInst.getAllProcessDataSetElements(null);
    }

    public String getProcessDefinitionName() throws ServerOperationFailed {
        // This returns the definition's label.
        return sec.procInst.getProcessDefinition().getAllDetails().label;
    }
}
