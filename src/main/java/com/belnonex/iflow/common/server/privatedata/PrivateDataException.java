package com.belnonex.iflow.common.server.privatedata;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

/**
 * Failure to convert private data or an archive to or from its XML form.
 */
public class PrivateDataException extends ServerOperationFailed {

    /**
     * Writing uses code 10431. Reading uses 10108, 10212, 10404 or 10421, depending on the form.
     */
    public PrivateDataException(int errorCode, String variable) {
        super(errorCode, variable);
    }

    public PrivateDataException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
