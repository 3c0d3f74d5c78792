package com.belnonex.iflow.common;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.Serializable;

/**
 * A block of unique object ids handed out by the server: the ids from idRangeStart up to, but not
 * including, idRangeEnd.
 */
public class ObjectIDRange implements Serializable
{
    private static final long serialVersionUID = 1L;

    public long idRangeStart;
    public long idRangeEnd;

    /**
     * Takes the next id of the block.
     * @exception ServerOperationFailed 14711 when the block is used up
     */
    public long consume() throws ServerOperationFailed
    {
        // An empty block has start equal to end. The block 100 to 103 gives 100, 101 and 102, then
        // fails.
        if (idRangeStart >= idRangeEnd)
            throw new ServerOperationFailed(ErrorMessage.DATABASE_ALLOCATE_ID_RANGE_FAILED, "range used up at " + idRangeEnd);
        // Returns the current id, then moves the start past it.
        return idRangeStart++;
    }
}
