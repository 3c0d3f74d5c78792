package com.belnonex.iflow.utilities;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.serveree.intf.UserAgent;

/**
 * Publishes the plans' metadata in a WebDAV repository (setting MetaDataRepositoryURL).
 * This project holds no WebDAV client: every repository call fails with 10066, so publishing
 * stays off while that setting is empty.
 */
public class MetaDataPublisher
{
	/**
	 * Keeps no state and ignores its arguments, so construction never fails, even with publishing
	 * off.
	 */
	public MetaDataPublisher(UserAgent userAgent, String userName, String password)
	{
	}

	/** Publishing is on when a metadata repository URL is set. */
	public static boolean isMetaDataPublishingEnabled()
	{
		// A blank or whitespace-only URL counts as off, so callers can skip every method below.
		return BaseSystemEnvironment.vMetaDataRepositoryURL != null
			&& BaseSystemEnvironment.vMetaDataRepositoryURL.trim().length() > 0;
	}

	/**
	 * Code 10066 with the class and method name, so the log shows which call was made.
	 */
	private static ServerOperationFailed notImplemented(String method)
	{
		return new ServerOperationFailed(10066, "MetaDataPublisher." + method);
	}

	public void publishMetaData(ProcessDefinitionStruct pds) throws ServerOperationFailed
	{
		throw notImplemented("publishMetaData");
	}

	public void unPublishMetaData(String label) throws ServerOperationFailed
	{
		throw notImplemented("unPublishMetaData");
	}

	public boolean isMetaDataPublished(ProcessDefinitionStruct pds) throws ServerOperationFailed
	{
		throw notImplemented("isMetaDataPublished");
	}

	public String[] getAllPublishedPlanNames() throws ServerOperationFailed
	{
		throw notImplemented("getAllPublishedPlanNames");
	}
}
