package com.belnonex.iflow.server.wfapp;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.wfapp.WFAppManifest;

import java.util.Vector;

/**
 * Builds, checks, exports and installs workflow-application packages. Packages come with the
 * packages issue; until then every call fails with 10066.
 */
public class WFAppHandler
{
	private static ServerOperationFailed notImplemented(String method)
	{
		return new ServerOperationFailed(10066, "WFAppHandler." + method);
	}

	public WFAppManifest getManifest(Vector plans, WFAppManifest manifest) throws ServerOperationFailed
	{
		throw notImplemented("getManifest");
	}

	public WFAppManifest checkManifest(WFAppManifest manifest) throws ServerOperationFailed
	{
		throw notImplemented("checkManifest");
	}

	public String exportPackage(WFAppManifest manifest) throws ServerOperationFailed
	{
		throw notImplemented("exportPackage");
	}

	public String importPackage(String packagePath) throws ServerOperationFailed
	{
		throw notImplemented("importPackage");
	}

	public ArchiveStrategy getArchiveStrategy() throws ServerOperationFailed
	{
		throw notImplemented("getArchiveStrategy");
	}
}
