package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.WFSession;

import java.util.Hashtable;

/**
 * A work item already completed (from the completed work item lists). It has no choices left and
 * cannot be completed again.
 */
public class CompletedWrkItmImpl extends WorkItemImpl {

    CompletedWrkItmImpl(Hashtable values, WFSession wfs) throws ModelInternalException {
        super(values, wfs);
    }

    public String[] getChoices() throws ModelException {
        throw completed("getChoices");
    }

    public void makeChoice(String choice) throws ModelException {
        throw completed("makeChoice");
    }

    /**
     * Returns rather than throws, so the throw in each caller ends that method.
     */
    private ModelException completed(String method) {
        // The message carries the work item id.
        ModelException sof = new ModelException(18633, Long.toString(getId()));
        Log.println(0, "CompletedWrkItmImpl." + method + ": " + sof);
        return sof;
    }
}
