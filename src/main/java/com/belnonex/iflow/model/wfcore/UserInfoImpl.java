package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.UserInfo;

/**
 * A user logged in to the server: the user name and the client id of the session.
 */
public class UserInfoImpl implements UserInfo
{
	private String _userName;
	private long _clientId;

	/**
	 * Both values are fixed at construction; there are no setters.
	 */
	UserInfoImpl(String userName, long clientId)
	{
		_userName = userName;
		_clientId = clientId;
	}

	public String getUserName()
	{
		return _userName;
	}

	public long getClientId()
	{
		return _clientId;
	}
}
