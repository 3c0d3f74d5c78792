package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ProcessMigrationResult;

import java.util.Vector;

/**
 * Collects the outcome of an edit (or migration) applied to several process instances: what kind
 * of change it was, and for each instance its struct after the attempt, whether it succeeded and,
 * if not, why.
 */
public class ProcessMigrationResultImpl implements ProcessMigrationResult {
    private boolean _dataSetModified;
    private boolean _structureModified;
    /**
     * The three vectors run in parallel: addProcess appends to all of them, so index i of each
     * returned array describes the same instance.
     */
    private Vector _instances = new Vector();
    private Vector _succeeded = new Vector();
    private Vector _errors = new Vector();

    void setDataSetmodified(boolean modified) {
        _dataSetModified = modified;
    }

    void setStructuremodified(boolean modified) {
        _structureModified = modified;
    }

    /** Records one instance: its struct, whether the change was applied, and the failure if not. */
    void addProcess(ProcessInstanceStruct pis, boolean succeeded, ModelException error) {
        _instances.addElement(pis);
        _succeeded.addElement(Boolean.valueOf(succeeded));
        // The error is stored as given, null included, so the indexes stay aligned.
        _errors.addElement(error);
    }

    public boolean isDataSetmodified() {
        return _dataSetModified;
    }

    public boolean isStructuremodified() {
        return _structureModified;
    }

    public ProcessInstanceStruct[] getInstances() {
        ProcessInstanceStruct[] instances = new ProcessInstanceStruct[_instances.size()];
        _instances.copyInto(instances);
        return instances;
    }

    public boolean[] getSucceeded() {
        boolean[] succeeded = new boolean[_succeeded.size()];
        for (int i = 0; i < succeeded.length; i++)
            succeeded[i] = ((Boolean) _succeeded.elementAt(i)).booleanValue();
        return succeeded;
    }

    public ModelException[] getErrors() {
        ModelException[] errors = new ModelException[_errors.size()];
        _errors.copyInto(errors);
        return errors;
    }
}
