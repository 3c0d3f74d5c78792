package com.belnonex.iflow.model.wfcore;

/**
 * The fields to read from each row of a history list. History field ids are the positions of
 * the history columns: 0 history id, 1 time stamp, 2 producer id, 3 consumer id, 4 process
 * instance id (Long); 5 event type, 6 responsible, 7 server name (String); 8 event code,
 * 9 handled flag (Integer).
 */
public class ListSpec {
    /**
     * Defaults to empty. An Iterator built from a spec whose fields were never set yields rows
     * with no values.
     */
    private int[] _fields = new int[0];

    public void setFields(int[] fields) {
        _fields = fields;
    }

    int[] getFields() {
        return _fields;
    }
}
