package com.belnonex.iflow.server.impl.metamodel.instancedata;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.common.NameValueSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Private data of a process instance, stored serialized in ProcessInstanceStruct.attachments.
 */
public class ProcessInstancePD implements Serializable {

    /** The instance's attachments (name to path, type 1). */
    public NameValueSet attachments = new NameValueSet();

    /** The run-time info of the activity instances (Long id to ActivityInfo). */
    public Hashtable activityInfos = new Hashtable();

    public static ProcessInstancePD convertProcessInstancePDFromByteArray(byte[] bytes) throws ServerOperationFailed {
        try {
            // Unlike NameValueSet.convertFromByteArray, null or empty bytes do not give an empty
            // object; they fail with 10070.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            ProcessInstancePD pd = (ProcessInstancePD) ois.readObject();
            ois.close();
            return pd;
        } catch (Exception e) {
            throw new ServerOperationFailed(10070, e);
        }
    }

    public static byte[] convertProcessInstancePDToByteArray(ProcessInstancePD pd) throws ServerOperationFailed {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // The whole graph is written: attachments, each ActivityInfo and its DataMapping.
            // Anything not Serializable there fails with 10070.
            oos.writeObject(pd);
            // Closing flushes the object stream before the bytes are taken.
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            throw new ServerOperationFailed(10070, e);
        }
    }
}
