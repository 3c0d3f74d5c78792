package com.belnonex.iflow.model.wfadapter;

import com.belnonex.iflow.model.util.DMSException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.DMS;

import java.io.File;

/**
 * Moves documents between the document store and the client.
 */
public interface DocRepository {

    /** Checks a document out of the store and returns the local copy. */
    File checkOut(String path, boolean ifNewer) throws DMSException, ModelInternalException;

    /** Checks a checked-out document back in. */
    void checkIn(String path) throws DMSException, ModelInternalException;

    /** Checks in a document that is not yet in the store. */
    void checkInNew(String name, String path, boolean override) throws DMSException, ModelInternalException;

    /** Returns the document store this repository works on. */
    DMS getDMS();
}
