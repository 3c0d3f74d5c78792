package com.belnonex.iflow.model.wfcore;

/**
 * The directory (users, groups, profiles) as reached through the user agent of one session.
 */
public class DirectoryServiceProxy
{
	private UserAgentProxy _userAgent;
	private String _context;

	/**
	 * Package-private; keeps the session's user agent and the context string exactly as given.
	 */
	DirectoryServiceProxy(UserAgentProxy userAgent, String context)
	{
		_userAgent = userAgent;
		_context = context;
	}
}
