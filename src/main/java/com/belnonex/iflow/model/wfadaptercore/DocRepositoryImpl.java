package com.belnonex.iflow.model.wfadaptercore;

import com.belnonex.iflow.model.util.DMSException;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfcore.DMSImpl;
import com.belnonex.iflow.model.workflow.DMS;

import java.io.File;

/**
 * Document repository working through the user agent of a DMSImpl: the server's document store
 * checks documents out into its check-out folder and back in from there.
 */
public class DocRepositoryImpl implements DocRepository {

    /** File id passed on check-in when the copy was not written through an open file handle. */
    private static final int NO_FILE_HANDLE = -1;

    /**
     * The store whose user agent makes every call; getDMS returns it.
     */
    private DMSImpl _dms;

    public DocRepositoryImpl(DMSImpl dms) {
        _dms = dms;
    }

    public DMS getDMS() {
        return _dms;
    }

    /**
     * Checks the document out for reading and returns the checked-out copy. The store copies the
     * current version on every check-out, so the copy is never older than the stored document,
     * whatever ifNewer says.
     */
    public File checkOut(String path, boolean ifNewer) throws DMSException, ModelInternalException {
        Log.println(2, "DocRepositoryImpl.checkOut");
        // A null path is refused on the client before the user agent is called.
        if (path == null)
            throw new ModelInternalException(19508, "Invalid path: " + path);
        try {
            // Always asks for a read check-out; ifNewer is not passed on.
            return new File(_dms.getUserAgent().dmsCheckOut(path, "read"));
        }
        catch (Exception e) {
            Log.println(0, "DocRepositoryImpl.checkOut: " + e);
            // Each operation has its own code, so the message tells which step failed.
            throw new DMSException(18405, e);
        }
    }

    public void checkIn(String path) throws DMSException, ModelInternalException {
        Log.println(2, "DocRepositoryImpl.checkIn");
        if (path == null)
            throw new ModelInternalException(19508, "Invalid path: " + path);
        try {
            _dms.getUserAgent().dmsCheckIn(path, NO_FILE_HANDLE);
        }
        catch (Exception e) {
            Log.println(0, "DocRepositoryImpl.checkIn: " + e);
            throw new DMSException(18401, e);
        }
    }

    public void checkInNew(String name, String path, boolean override) throws DMSException, ModelInternalException {
        Log.println(2, "DocRepositoryImpl.checkInNew");
        // Both name and path are needed; if either is null the call is refused before it reaches
        // the server.
        if (name == null || path == null)
            throw new ModelInternalException(19508, "Invalid name or path: " + name + ", " + path);
        try {
            _dms.getUserAgent().dmsCheckInNew(name, path, override);
        }
        catch (Exception e) {
            Log.println(0, "DocRepositoryImpl.checkInNew: " + e);
            throw new DMSException(18402, e);
        }
    }
}
