package com.belnonex.iflow.utilities;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

/**
 * Publishes the WSDL of the plans in a UDDI registry (setting UDDIPublishURL). Publishing comes
 * with the admin issue; until then every registry call fails with 10066.
 */
public class UDDIPublisher
{
	public UDDIPublisher(ProcessDefinitionStruct pds, String userName, String password)
	{
	}

	public UDDIPublisher(String userName, String password)
	{
	}

	/** Publishing is on when a UDDI publish URL is set. */
	public static boolean isUDDIPublishingEnabled()
	{
		return BaseSystemEnvironment.vUddiPublishURL != null
			&& BaseSystemEnvironment.vUddiPublishURL.trim().length() > 0;
	}

	private static ServerOperationFailed notImplemented(String method)
	{
		return new ServerOperationFailed(10066, "UDDIPublisher." + method);
	}

	public static String getCLWebservicesWsdlURL(String baseUrl) throws ServerOperationFailed
	{
		throw notImplemented("getCLWebservicesWsdlURL");
	}

	public static String getEmailBaseURL(String baseUrl) throws ServerOperationFailed
	{
		throw notImplemented("getEmailBaseURL");
	}

	public String getPdWsdlURL(String baseUrl, String label, long pdId, String version) throws ServerOperationFailed
	{
		throw notImplemented("getPdWsdlURL");
	}

	public void publishWSDL(String wsdlUrl) throws ServerOperationFailed
	{
		throw notImplemented("publishWSDL");
	}

	public void unPublishWSDL(String wsdlUrl) throws ServerOperationFailed
	{
		throw notImplemented("unPublishWSDL");
	}

	public boolean isWSDLPublished(String wsdlUrl) throws ServerOperationFailed
	{
		throw notImplemented("isWSDLPublished");
	}

	/** The published plans, each as {name, version}. */
	public String[][] getAllBPMServices() throws ServerOperationFailed
	{
		throw notImplemented("getAllBPMServices");
	}

	public void unPublishPlanFromUDDI(String name, String version) throws ServerOperationFailed
	{
		throw notImplemented("unPublishPlanFromUDDI");
	}
}
