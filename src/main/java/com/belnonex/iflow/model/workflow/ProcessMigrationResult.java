package com.belnonex.iflow.model.workflow;

/**
 * The outcome of applying one edit, or one migration, to several process instances.
 */
public interface ProcessMigrationResult {
}
