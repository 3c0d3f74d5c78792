package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.model.util.IflowEnumeration;

import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * The history of an archived process instance, read from the rows kept in the archive. Each row
 * is a Hashtable from Integer field id (see ListSpec) to value, holding the requested fields that
 * have a value.
 */
public class ArchivedPIIterator implements IflowEnumeration {
    private HistoryStruct[] _rows;
    private int[] _fields;
    private int _next = 0;

    ArchivedPIIterator(HistoryStruct[] rows, ListSpec spec) {
        // A null row array reads as an empty history.
        _rows = rows == null ? new HistoryStruct[0] : rows;
        // The field list is read once, and every row is filled in this order.
        _fields = spec.getFields();
    }

    public boolean hasMoreElements() {
        return _next < _rows.length;
    }

    public Object nextElement() {
        // Past the end this throws, as an Enumeration does, instead of returning null.
        if (_next >= _rows.length) throw new NoSuchElementException("ArchivedPIIterator");
        HistoryStruct hs = _rows[_next++];
        Hashtable row = new Hashtable();
        for (int i = 0; i < _fields.length; i++) {
            Object value = fieldValue(hs, _fields[i]);
            // Hashtable refuses null values, so unknown field ids and empty fields are left out; a
            // row may lack requested keys.
            if (value != null) row.put(Integer.valueOf(_fields[i]), value);
        }
        return row;
    }

    private static Object fieldValue(HistoryStruct hs, int field) {
        // Ids 0 to 9 map onto the struct's fields; any other id gives null and is skipped.
        switch (field) {
            case 0: return Long.valueOf(hs.historyId);
            case 1: return Long.valueOf(hs.timestamp);
            case 2: return Long.valueOf(hs.producerId);
            case 3: return Long.valueOf(hs.consumerId);
            case 4: return Long.valueOf(hs.processInstanceId);
            case 5: return hs.eventType;
            case 6: return hs.responsible;
            case 7: return hs.serverName;
            case 8: return Integer.valueOf(hs.eventCode);
            case 9: return Integer.valueOf(hs.isHandled);
            default: return null;
        }
    }
}
