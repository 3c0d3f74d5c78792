package com.belnonex.iflow.server.impl.metamodel;

import static org.junit.Assert.assertEquals;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

import org.junit.Test;

public class Twf30Test {

    private static ActivityDefinitionStruct node(long id, long type) {
        ActivityDefinitionStruct ad = new ActivityDefinitionStruct();
        ad.activityDefinitionId = id;
        ad.activityTypeId = type;
        ad.label = "n" + id;
        return ad;
    }

    private static ArrowDefinitionStruct arrow(long from, long to) {
        ArrowDefinitionStruct ar = new ArrowDefinitionStruct();
        ar.srcActivityDefinitionId = from;
        ar.targetActivityDefinitionId = to;
        ar.label = from + ">" + to;
        return ar;
    }

    /** Start -> Activity -> And split -> two activities -> And join -> Exit. */
    private static ProcessDefinitionStruct plan() {
        ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
        pds.label = "Order";
        // Ids 1 to 7 in the order of the plan comment: the start, the split and join, and the exit
        // are types 0, 4 and 1.
        pds.activityDefinitions = new ActivityDefinitionStruct[] { node(1, 0), node(2, 2), node(3, 4), node(4, 2),
                node(5, 2), node(6, 4), node(7, 1) };
        pds.arrowDefinitions = new ArrowDefinitionStruct[] { arrow(1, 2), arrow(2, 3), arrow(3, 4), arrow(3, 5),
                arrow(4, 6), arrow(5, 6), arrow(6, 7) };
        return pds;
    }

    private static String validate(ProcessDefinitionStruct pds) {
        return new Twf30("TWF30", 0, "TWF30", true, true, true, null).validateDefinition(pds);
    }

    @Test
    public void theSplitJoinPlanIsValid() {
        // An empty string means the validation found no faults.
        assertEquals("", validate(plan()));
    }

    @Test
    public void faultsAreListed() {
        ProcessDefinitionStruct pds = plan();
        // Replacing the only exit node with an unknown type gives two faults from one change: the
        // type and the missing exit.
        pds.activityDefinitions[6] = node(7, 99);
        pds.arrowDefinitions[1] = arrow(2, 42);
        // Faults are joined with "; " in this order: nodes, then the exit check, then arrows. The
        // expected text depends on that order.
        assertEquals("node n7 has the unknown type 99; the plan has no exit node; arrow 2>42 does not join two"
                + " nodes of the plan", validate(pds));
    }
}
