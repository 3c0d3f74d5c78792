package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.wfcore.NtfxFilterer;

/**
 * A user's session with a workflow server.
 */
public interface WFSession {

    /** Returns the name of the logged-in user. */
    String getUserName() throws ModelInternalException;

    /** Returns the value of a server option. */
    String getServerOption(String parmName) throws ModelException;

    /** Logs in again with the stored credentials after the connection was lost. */
    void reconnect() throws ModelException;

    /** Registers a filterer for the sequence notifications of one object. */
    void registerSQListener(long id, NtfxFilterer filterer) throws WFInternalException;

    /** Removes a filterer registered with registerSQListener. */
    void unRegisterSQListener(long id, NtfxFilterer filterer) throws WFInternalException;
}
