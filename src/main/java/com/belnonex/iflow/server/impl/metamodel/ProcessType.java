package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

/**
 * A kind of process: decides whether a plan is a valid plan of its kind.
 */
public abstract class ProcessType {

    protected String name;
    protected int type;

    /**
     * Only stored here; ProcessType itself reads neither.
     */
    protected ProcessType(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /** @return "" if the plan is valid, else its faults, separated by "; " */
    public abstract String validateDefinition(ProcessDefinitionStruct pds);
}
