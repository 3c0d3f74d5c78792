package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.server.dataobjects.IteratorElement;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Reads the rows of a list the server holds open (an object list or a history) and turns each row
 * into a Hashtable from Integer field id to value. The server sends the values of a row in the
 * order of its projection for the list; the field id of each position is the key the row's
 * objects read: process instance and plan lists use the codes of ProcessInstanceImpl.populate
 * and PlanImpl (1 id, 2 name, 3 title, 4 description, 6 initiator, 7 state, 8 priority,
 * 9 created, 13 closed, 14 plan id, 42 work list data items), work item lists the ListFieldsEnum
 * ids, a history the ListSpec fields. A value is typed by its ValueElement type (0 Boolean,
 * 1 String, 2 Integer, 3 Float, 4 and 9 Long, 8 BigDecimal); a null value is left out.
 */
public class Iterator implements IflowEnumeration {
    /** Rows fetched at a time while enumerating. */
    private static final int FETCH_SIZE = 100;

    // Field ids of the columns of each list, in the server's projection order; -1 skips a column.
    private static final int[] PROCESS_INSTANCE_FIELDS = {1, 2, 6, 7, 8, 9, -1, 13, 3, 4, -1, -1, 42};
    /**
     * Archived process instances carry only id, name, plan id, created and closed, in that order.
     */
    private static final int[] ARCHIVED_PROCESS_INSTANCE_FIELDS = {1, 2, 14, 9, 13};
    /**
     * The last work item column is dropped.
     */
    private static final int[] WORK_ITEM_FIELDS = {14, 20, 15, 16, 19, 18, 17, 5, 11, 12, 2, 3, -1};
    /**
     * Here the second column is dropped. The order differs from WORK_ITEM_FIELDS, so the two
     * arrays cannot be shared.
     */
    private static final int[] COMPLETED_WORK_ITEM_FIELDS = {14, -1, 5, 20, 19, 15, 18, 17, 11, 12};
    /**
     * Of the six plan columns only id (1), name (2) and state (7) are kept.
     */
    private static final int[] PLAN_FIELDS = {1, 2, -1, 7, -1, -1};
    /**
     * Archived plans carry only id and name.
     */
    private static final int[] ARCHIVED_PLAN_FIELDS = {1, 2};
    /** The history columns, see ListSpec. */
    private static final int[] HISTORY_FIELDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private ElementIteratorProxy _ei;
    /**
     * Position i of every row is read as field _fields[i]; the array is fixed once the iterator is
     * built.
     */
    private int[] _fields;
    /** With a ListSpec: the fields to keep of each row; otherwise null (all). */
    private int[] _selected;
    /**
     * Starts empty and not exhausted, so the first hasMoreElements fetches.
     */
    private IteratorElement[] _buffer = new IteratorElement[0];
    private int _next = 0;
    private boolean _exhausted = false;

    /**
     * An unknown filter fails here with 18084, before any row is read.
     */
    Iterator(ElementIteratorProxy ei, int filter) throws ModelInternalException {
        _ei = ei;
        _fields = fieldsOfFilter(filter);
    }

    Iterator(ElementIteratorProxy ei, ListSpec spec) {
        _ei = ei;
        _fields = HISTORY_FIELDS;
        // A spec left at its default selects no fields, so each history row then becomes an empty
        // Hashtable.
        _selected = spec.getFields();
    }

    private static int[] fieldsOfFilter(int filter) throws ModelInternalException {
        switch (filter) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 21:
                return PROCESS_INSTANCE_FIELDS;
            case 16:
                return ARCHIVED_PROCESS_INSTANCE_FIELDS;
            case 6: case 7: case 10: case 11: case 12: case 14:
                return WORK_ITEM_FIELDS;
            case 13: case 22:
                return COMPLETED_WORK_ITEM_FIELDS;
            case 8: case 9: case 17: case 19: case 20:
                return PLAN_FIELDS;
            case 15:
                return ARCHIVED_PLAN_FIELDS;
            default:
                // Thrown as a ModelInternalException, not through fail, because no server call was
                // made.
                ModelInternalException sof = new ModelInternalException(18084, "Filter = " + filter);
                Log.println(0, "Iterator.<constructor>: " + sof);
                throw sof;
        }
    }

    /** The field ids of the positions of a row, as returned by nextIterator. */
    int[] getFileds() {
        return _fields;
    }

    public boolean hasMoreElements() throws WFServerException, WFInternalException {
        // Rows left in the buffer are served first. The server is asked only once the buffer runs
        // dry.
        if (_next < _buffer.length) return true;
        // After an empty batch the server is not asked again.
        if (_exhausted) return false;
        try {
            // If this throws, fail throws in turn, so the old buffer, _next and _exhausted stay as
            // they were and the next call tries the fetch again.
            _buffer = _ei.getNextN(FETCH_SIZE);
        } catch (Exception e) {
            fail("hasMoreElements", e);
        }
        _next = 0;
        // Only an empty batch ends the enumeration. A short batch that is not empty does not end
        // it, and the next call asks again.
        _exhausted = _buffer.length == 0;
        return !_exhausted;
    }

    /** The next row as a Hashtable from field id to value. */
    public Object nextElement() throws WFServerException, WFInternalException {
        return toHashtable(nextIterator());
    }

    /** The next row as the server sent it; its positions are named by getFileds. */
    IteratorElement nextIterator() throws WFServerException, WFInternalException {
        // NoSuchElementException is unchecked, as Enumeration callers expect at the end.
        if (!hasMoreElements()) throw new NoSuchElementException("Iterator");
        return _buffer[_next++];
    }

    Hashtable[] getNextN(int count) throws WFServerException, WFInternalException {
        try {
            // Reads straight from the cursor and skips the buffer. Rows already buffered by
            // hasMoreElements are returned only by nextElement.
            return toHashtables(_ei.getNextN(count));
        } catch (Exception e) {
            fail("getNextN", e);
            // Never reached, since fail always throws; Java still requires a return here.
            return null;
        }
    }

    Hashtable[] getNextBatch(long startId, int count) throws WFServerException, WFInternalException {
        try {
            return toHashtables(_ei.getNextBatch(startId, count));
        } catch (Exception e) {
            fail("getNextBatch", e);
            return null;
        }
    }

    Hashtable[] getPreviousBatch(long startId, int count) throws WFServerException, WFInternalException {
        try {
            // startId is passed as the batchEndId, so the rows returned come before it.
            return toHashtables(_ei.getPreviousBatch(startId, count));
        } catch (Exception e) {
            fail("getPreviousBatch", e);
            return null;
        }
    }

    int estimateCount() throws ModelInternalException {
        try {
            return _ei.estimateCount();
        } catch (Exception e) {
            // Every failure here, server refusal or not, becomes a ModelInternalException with
            // 10546. The other calls go through fail instead.
            ModelInternalException sof = new ModelInternalException(10546, e);
            Log.println(0, "Iterator.estimateCount: " + sof);
            throw sof;
        }
    }

    /** Releases the list on the server. */
    void closeList(String context) throws WFServerException, WFInternalException {
        try {
            _ei.closeList(context);
        } catch (Exception e) {
            fail("closeList", e);
        }
    }

    private Hashtable[] toHashtables(IteratorElement[] rows) {
        Hashtable[] result = new Hashtable[rows.length];
        for (int i = 0; i < rows.length; i++) result[i] = toHashtable(rows[i]);
        return result;
    }

    private Hashtable toHashtable(IteratorElement row) {
        // All columns are typed first, then narrowed to the spec's field ids.
        Hashtable values = toHashtable(row, _fields);
        if (_selected == null) return values;
        Hashtable kept = new Hashtable();
        for (int i = 0; i < _selected.length; i++) {
            Integer key = Integer.valueOf(_selected[i]);
            // A selected field that was null in the row, or that is not a history column, is left
            // out.
            if (values.containsKey(key)) kept.put(key, values.get(key));
        }
        return kept;
    }

    /** The values of a row keyed by the field ids of its positions. */
    static Hashtable toHashtable(IteratorElement row, int[] fields) {
        Hashtable values = new Hashtable();
        // Stops at the shorter of the two. For example, a row of 5 values read against 13 field
        // ids gives at most 5 entries.
        for (int i = 0; i < fields.length && i < row.values.length; i++) {
            Object value = toObject(row.values[i]);
            // Positions marked -1 and null values add no entry, so callers must treat a missing
            // key as null.
            if (fields[i] >= 0 && value != null) values.put(Integer.valueOf(fields[i]), value);
        }
        return values;
    }

    private static Object toObject(ValueElement ve) {
        // Null is left out rather than stored, because a Hashtable cannot hold null values.
        if (ve == null || ve.value == null) return null;
        switch (ve.type) {
            // Any text other than "true" (in any case) gives false. The number parsers throw
            // NumberFormatException on bad text, and it is not caught here.
            case 0: return Boolean.valueOf(ve.value);
            case 2: return Integer.valueOf(ve.value);
            case 3: return Float.valueOf(ve.value);
            case 4:
            case 9: return Long.valueOf(ve.value);
            case 8: return new BigDecimal(ve.value);
            // Type 1 and any unknown type keep the text the server sent.
            default: return ve.value;
        }
    }

    /** Always throws: a server refusal as WFServerException, a failed call as WFInternalException. */
    private static void fail(String method, Exception e) throws WFServerException, WFInternalException {
        // Both kinds carry 10546; only the exception class tells a server refusal from a failed
        // call.
        if (e instanceof ServerOperationFailed) {
            WFServerException sof = new WFServerException(10546, e);
            Log.println(0, "Iterator." + method + ": " + sof);
            throw sof;
        }
        WFInternalException wfie = new WFInternalException(10546, e);
        Log.println(0, "Iterator." + method + ": " + wfie);
        throw wfie;
    }
}
