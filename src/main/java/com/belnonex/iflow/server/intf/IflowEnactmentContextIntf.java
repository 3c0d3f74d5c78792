package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.AVLElement;

import java.rmi.RemoteException;

/**
 * The process data of the instance a script or Java action runs for: the `uda` object of the
 * scripts works on it, and a Java action method receives it for an argument named __IEC.
 */
public interface IflowEnactmentContextIntf
{
	/** The value of the data item as text; fails with 10075 for a name the instance lacks. */
	String getProcessAttribute(String name) throws ServerOperationFailed, RemoteException;

	/**
	 * Stores a new value of the data item. typeName is the DataTypeEnum name of its type; the
	 * item keeps the type of its definition.
	 */
	void setProcessAttribute(String name, String typeName, String value) throws ServerOperationFailed, RemoteException;

	/** All data items of the instance, with their values and types. */
	AVLElement[] getAllProcessAttributes() throws ServerOperationFailed, RemoteException;

	/** The label of the instance's plan. */
	String getProcessDefinitionName() throws ServerOperationFailed;
}
