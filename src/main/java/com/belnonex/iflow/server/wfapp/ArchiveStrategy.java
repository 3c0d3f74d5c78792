package com.belnonex.iflow.server.wfapp;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.File;
import java.io.InputStream;

/**
 * How a workflow-application package is archived.
 */
public interface ArchiveStrategy
{
	/** Opens one entry of a package archive. */
	InputStream getInputStream(File archive, String entryName) throws ServerOperationFailed;
}
