package com.belnonex.iflow.serveree.impl.wfengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnonex.iflow.serveree.impl.metamodel.AndJoin;
import com.belnonex.iflow.serveree.impl.metamodel.AndSplit;
import com.belnonex.iflow.serveree.impl.metamodel.ConditionSplit;
import com.belnonex.iflow.serveree.impl.metamodel.RemoteSubProcess;

import org.junit.Test;

public class FlowEngineTest {

    /** The node is chosen by the activity instance's type id, not by the node's own getType(). */
    @Test
    public void nodeTypeIsChosenByTheTypeIdOfTheActivityInstance() {
        assertEquals(ConditionSplit.class, FlowEngine.getActivityTypeObject(5).getClass());
        assertEquals(2, FlowEngine.getActivityTypeObject(5).getType());
        assertEquals(RemoteSubProcess.class, FlowEngine.getActivityTypeObject(11).getClass());
        assertEquals(AndJoin.class, FlowEngine.getActivityTypeObject(4).getClass());
        assertEquals(AndSplit.class, FlowEngine.getActivityTypeObject(6).getClass());
        assertNull(FlowEngine.getActivityTypeObject(12));
    }
}
