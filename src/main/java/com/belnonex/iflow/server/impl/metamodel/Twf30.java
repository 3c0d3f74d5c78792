package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

import java.util.Hashtable;

/**
 * The process type of the plans the designer makes. A valid plan has a name, exactly one Start
 * node (type 0) with at least one arrow leaving it and none entering it, at least one Exit node
 * (type 1) with no arrow leaving it, nodes of known types only, distinct node ids, and arrows
 * that join nodes of the plan.
 */
public class Twf30 extends ProcessType {

    private static final int START = 0;
    private static final int EXIT = 1;

    /** The node types of the flow engine: Start, Exit, Activity, And split, And join, Condition,
     *  Or, Sub-process, Delay, Chained process, Voting, Remote sub-process. */
    private static final int[] ENGINE_NODE_TYPES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    private int[] nodeTypes;

    /**
     * @param nodeTypes the node type ids a plan of this kind may use; null: all the flow
     *        engine's
     */
    public Twf30(String name, int type, String description, boolean hasWorkItem, boolean hasBodyScript,
            boolean hasEpilogScript, int[] nodeTypes) {
        super(name, type);
        // An empty array, unlike null, allows no type, so every node is reported unknown.
        this.nodeTypes = nodeTypes == null ? ENGINE_NODE_TYPES : nodeTypes;
    }

    public String validateDefinition(ProcessDefinitionStruct pds) {
        StringBuffer faults = new StringBuffer();
        // Faults are collected, not thrown: every check runs and all faults return in one string.
        if (pds.label == null || pds.label.trim().length() == 0)
            fault(faults, "the plan has no name");
        // A null list counts as no nodes, which reports zero start nodes and no exit node.
        ActivityDefinitionStruct[] ads = pds.activityDefinitions == null
                ? new ActivityDefinitionStruct[0] : pds.activityDefinitions;
        ArrowDefinitionStruct[] ards = pds.arrowDefinitions == null
                ? new ArrowDefinitionStruct[0] : pds.arrowDefinitions;
        Hashtable nodes = new Hashtable();
        int starts = 0;
        int exits = 0;
        for (int i = 0; i < ads.length; i++) {
            if (!isKnown((int) ads[i].activityTypeId))
                fault(faults, "node " + ads[i].label + " has the unknown type " + ads[i].activityTypeId);
            // put returns the node already under that id. A duplicate is reported and replaces the
            // first in the index used for arrows.
            if (nodes.put(new Long(ads[i].activityDefinitionId), ads[i]) != null)
                fault(faults, "two nodes have the id " + ads[i].activityDefinitionId);
            if (ads[i].activityTypeId == START)
                starts++;
            if (ads[i].activityTypeId == EXIT)
                exits++;
        }
        if (starts != 1)
            fault(faults, "the plan has " + starts + " start nodes, not one");
        if (exits == 0)
            fault(faults, "the plan has no exit node");
        boolean startLeft = false;
        for (int i = 0; i < ards.length; i++) {
            // Keys are Long, as put above. A key of another wrapper type would never match.
            ActivityDefinitionStruct src = (ActivityDefinitionStruct) nodes.get(new Long(ards[i].srcActivityDefinitionId));
            ActivityDefinitionStruct target = (ActivityDefinitionStruct) nodes.get(
                    new Long(ards[i].targetActivityDefinitionId));
            if (src == null || target == null) {
                fault(faults, "arrow " + ards[i].label + " does not join two nodes of the plan");
                // An arrow with an end outside the plan gets no further checks.
                continue;
            }
            if (src.activityTypeId == START)
                startLeft = true;
            if (src.activityTypeId == EXIT)
                fault(faults, "arrow " + ards[i].label + " leaves the exit node " + src.label);
            if (target.activityTypeId == START)
                fault(faults, "arrow " + ards[i].label + " enters the start node");
        }
        // Checked only with exactly one start node, since any other count is already a fault.
        if (starts == 1 && !startLeft)
            fault(faults, "no arrow leaves the start node");
        return faults.toString();
    }

    private boolean isKnown(int nodeType) {
        for (int i = 0; i < nodeTypes.length; i++) {
            if (nodeTypes[i] == nodeType)
                return true;
        }
        return false;
    }

    private static void fault(StringBuffer faults, String fault) {
        // Faults "a" then "b" give "a; b".
        if (faults.length() > 0)
            faults.append("; ");
        faults.append(fault);
    }
}
