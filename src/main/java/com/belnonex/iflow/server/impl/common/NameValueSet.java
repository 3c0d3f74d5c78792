package com.belnonex.iflow.server.impl.common;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A set of named values with unique names: the data items (UDAs) of a process instance or the
 * attachments of an instance or activity. It is stored as its serialized bytes.
 */
public class NameValueSet implements Serializable {

    /** Name to NameValueStruct. */
    public Hashtable nameValues = new Hashtable();

    /** Adds nv; a name already in the set is rejected with 10461. */
    public void add(NameValueStruct nv) throws ServerOperationFailed {
        // Checked first because Hashtable.put would silently replace the entry already stored
        // under that name. A null name throws NullPointerException from the Hashtable.
        if (nameValues.containsKey(nv.name)) throw new ServerOperationFailed(10461, nv.name);
        nameValues.put(nv.name, nv);
    }

    /**
     * Adds a data item with the value and flags of its definition. The extended attributes
     * stay with the definition (DataSetDefinitionElementStruct) and are not kept per value.
     */
    public void add(String name, String value, int type, int attribute, String extendedAttributes)
            throws ServerOperationFailed {
        NameValueStruct nv = new NameValueStruct(name, value, type);
        // The attribute is not a constructor argument, so it is set here, before add stores this
        // same object.
        nv.attribute = attribute;
        add(nv);
    }

    /** Sets the value and type of name, adding it when absent. */
    public void modify(String name, String value, int type) {
        NameValueStruct nv = get(name);
        if (nv == null) {
            // Unlike modify(name, value), an absent name is added here rather than rejected.
            nameValues.put(name, new NameValueStruct(name, value, type));
        } else {
            // The entry is changed in place. The Hashtable holds this same object, so no put is
            // needed.
            nv.ve.value = value;
            nv.ve.type = type;
        }
    }

    /** Sets the value of name, keeping its type; an absent name fails with 10460. */
    public void modify(String name, String value) throws ServerOperationFailed {
        NameValueStruct nv = get(name);
        if (nv == null) throw new ServerOperationFailed(10460, name);
        nv.ve.value = value;
    }

    public void delete(String name) {
        nameValues.remove(name);
    }

    /** The entry of name, or null. */
    public NameValueStruct get(String name) {
        return (NameValueStruct) nameValues.get(name);
    }

    public NameValueStruct[] getAll() {
        // The array follows the Hashtable's order, not the order the entries were added.
        return (NameValueStruct[]) nameValues.values().toArray(new NameValueStruct[nameValues.size()]);
    }

    /** The set held by bytes; null or no bytes give an empty set. */
    public static NameValueSet convertFromByteArray(byte[] bytes) throws ServerOperationFailed {
        // Absent bytes read as an empty set, so they never reach ObjectInputStream, which would
        // fail on them.
        if (bytes == null || bytes.length == 0) return new NameValueSet();
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // Bytes holding another class fail this cast, and that failure is also reported as
            // 10070.
            NameValueSet nvs = (NameValueSet) ois.readObject();
            ois.close();
            return nvs;
        } catch (Exception e) {
            throw new ServerOperationFailed(10070, e);
        }
    }

    public static byte[] convertToByteArray(NameValueSet nvs) throws ServerOperationFailed {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(nvs);
            // Closing flushes the object stream's buffer. Bytes taken before close could be
            // incomplete.
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            throw new ServerOperationFailed(10070, e);
        }
    }

    /** Same as convertFromByteArray. */
    public static NameValueSet convertNameValueSetFromByteArray(byte[] bytes) throws ServerOperationFailed {
        return convertFromByteArray(bytes);
    }

    /** Same as convertToByteArray. */
    public static byte[] convertNameValueSetToByteArray(NameValueSet nvs) throws ServerOperationFailed {
        return convertToByteArray(nvs);
    }
}
