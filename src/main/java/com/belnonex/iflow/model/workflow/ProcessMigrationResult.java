package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;

/**
 * The outcome of applying one edit, or one migration, to several process instances.
 */
public interface ProcessMigrationResult {

  /** Whether the edit changed the data set. */
  boolean isDataSetmodified();

  /** Whether the edit changed the structure (nodes, arrows). */
  boolean isStructuremodified();

  /** Each instance the change was applied to, as it stands after the attempt. */
  ProcessInstanceStruct[] getInstances();

  /** For each instance, in the order of getInstances, whether the change was applied. */
  boolean[] getSucceeded();

  /** For each instance, in the order of getInstances, why the change failed, or null. */
  ModelException[] getErrors();
}
