package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.NodeInstance;

/**
 * An arrow instance of a process instance. Only the owner and the arrow instance id are held; the
 * arrow's values are read from the owner's current struct on each call.
 */
public class ArrowInstanceImpl implements ArrowInstance {
    private ProcessInstanceImpl _pi;
    private long _aiId;

    ArrowInstanceImpl(ProcessInstanceImpl pi, long arrowInstanceId) {
        _pi = pi;
        _aiId = arrowInstanceId;
    }

    public long getArrowInstanceId() {
        return _aiId;
    }

    /** The arrow's label; null (logged) when the arrow is no longer part of the instance. */
    public String getName() {
        Log.println(2, "ArrowInstanceImpl.getName");
        try {
            return getMyStruct().label;
        } catch (Exception e) {
            Log.println(0, "ArrowInstanceImpl.getName: " + e);
            return null;
        }
    }

    /** The node instance the arrow leaves from. */
    public NodeInstance getSourceNodeInstance() throws ModelException {
        Log.println(2, "ArrowInstanceImpl.getSourceNodeInstance");
        // The source is looked up in the same owner, using the struct as it is now.
        return _pi.getNodeInstance(getMyStruct().srcActivityInstanceId);
    }

    private ArrowInstanceStruct getMyStruct() throws ModelException {
        // Read again on every call, so changes to the owner's struct show without refreshing this
        // object.
        ProcessInstanceStruct pis = _pi.getStruct();
        for (int i = 0; i < pis.arrows.length; i++) {
            if (pis.arrows[i].arrowInstanceId == _aiId) return pis.arrows[i];
        }
        // No arrow with this id in the current struct; the error names the id.
        ModelInternalException sof = new ModelInternalException(18222, Long.toString(_aiId));
        Log.println(0, "ArrowInstanceImpl.getMyStruct: " + sof);
        throw sof;
    }
}
