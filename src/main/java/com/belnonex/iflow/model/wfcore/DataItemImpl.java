package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemRef;

import java.util.Properties;

import org.w3c.dom.Document;

/**
 * A process data item. An item attached to a process instance holds only its name and reads its
 * type and value from the instance on each call; setting its value writes to the instance. A
 * detached item (not yet part of an instance) holds its type and value itself.
 */
public class DataItemImpl implements DataItem {
    private ProcessInstanceImpl _container;
    private String _name;
    private String _type;
    private String _value;
    private boolean _isReadOnly;
    private boolean _isWorkListUDA;
    private boolean _isUdaTracking;

    /**
     * Attached form: no type or value is kept, so reads always go to the instance.
     */
    DataItemImpl(ProcessInstanceImpl container, String name) {
        _container = container;
        _name = name;
    }

    public DataItemImpl(String name, String type, String value) throws ModelInternalException {
        // An empty name or a null type is refused; a null value is allowed.
        if (name == null || name.length() == 0 || type == null) {
            ModelInternalException sof = new ModelInternalException(19508, "data item " + name + " of type " + type);
            Log.println(0, "DataItemImpl.<constructor>: " + sof);
            throw sof;
        }
        _name = name;
        _type = type;
        _value = value;
    }

    /** Attaches the item to the instance that now holds it. */
    void setContainer(ProcessInstanceImpl container) {
        // From now on getType and getValue read the instance, and the type and value given earlier
        // are no longer used.
        _container = container;
    }

    public String getName() {
        return _name;
    }

    /** The model type name ("STRING", "INTEGER", ...); null (logged) when the instance cannot be read. */
    public String getType() {
        // Detached: the type given at construction.
        if (_container == null) return _type;
        try {
            return _container.getDataItemType(_name);
        } catch (Exception e) {
            Log.println(0, "DataItemImpl.getType: " + e);
            return null;
        }
    }

    /** The current value; null (logged) when the instance cannot be read. */
    public String getValue() {
        if (_container == null) return _value;
        try {
            return _container.getDataItemValue(_name);
        } catch (Exception e) {
            Log.println(0, "DataItemImpl.getValue: " + e);
            return null;
        }
    }

    public void setValue(String value) throws ModelInternalException {
        Log.println(2, "DataItemImpl.setValue");
        // Detached: the value is kept here and is not checked against the type.
        if (_container == null) {
            _value = value;
            return;
        }
        try {
            // Properties refuses a null value, so setting null on an attached item throws
            // NullPointerException, which is wrapped below.
            Properties nv = new Properties();
            nv.setProperty(_name, value);
            _container.setDataItemValues(nv);
        } catch (ModelInternalException mie) {
            // A model exception from the instance is rethrown as it is, so its code and parameters
            // are kept.
            throw mie;
        } catch (Exception e) {
            // Any other failure is wrapped; an uncoded cause leaves code 0, so the message is the
            // cause's own.
            ModelInternalException sof = new ModelInternalException(e);
            Log.println(0, "DataItemImpl.setValue: " + sof);
            throw sof;
        }
    }

    /**
     * These flags live on this object only; they are not read from or written to the instance.
     */
    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public boolean isWorkListUDA() {
        return _isWorkListUDA;
    }

    public boolean isUdaTracking() {
        return _isUdaTracking;
    }

    public void markAsReadOnly(boolean isReadOnly) {
        _isReadOnly = isReadOnly;
    }

    public void markAsWorkListUDA(boolean isWorkListUDA) {
        _isWorkListUDA = isWorkListUDA;
    }

    public void markUdaTracking(boolean isUdaTracking) {
        _isUdaTracking = isUdaTracking;
    }

    // The analytics settings belong to the plan's definition of the item; a detached item has none.

    public boolean getDimension() throws ModelException {
        DataItemRef ref = getPlanRef();
        // False when the item is detached.
        return ref != null && ref.getDimension();
    }

    public boolean getMeasure() throws ModelException {
        DataItemRef ref = getPlanRef();
        return ref != null && ref.getMeasure();
    }

    public String getCubeNames() throws ModelException {
        DataItemRef ref = getPlanRef();
        return ref == null ? null : ref.getCubeNames();
    }

    public String getAggregates() throws ModelException {
        DataItemRef ref = getPlanRef();
        return ref == null ? null : ref.getAggregates();
    }

    public Document getExtendedAttributes() throws ModelException {
        DataItemRef ref = getPlanRef();
        return ref == null ? null : ref.getExtendedAttributes();
    }

    private DataItemRef getPlanRef() throws ModelException {
        if (_container == null) return null;
        // The plan is reached through the instance on every call.
        return _container.getPlan().getDataItemRef(_name);
    }
}
