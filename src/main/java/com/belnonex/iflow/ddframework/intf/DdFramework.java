package com.belnonex.iflow.ddframework.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

/**
 * The authentication service that signs users in. The class is named by the setting
 * DDFrameWorkImplClass.
 */
public interface DdFramework
{
	/** Whether the password is the user's; a user not in the directory fails with 10233. */
	boolean authenticate(String userName, String password) throws ServerOperationFailed;

	/** Drops the cached users (0 = all), so the next call reads them again. */
	void resetUsersList(long id) throws ServerOperationFailed;
}
