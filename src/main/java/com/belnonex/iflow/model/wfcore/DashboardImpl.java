package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.Dashboard;

/**
 * The dashboard figures (wait and cycle times, KPIs) as reached through the user agent of one
 * session.
 */
public class DashboardImpl implements Dashboard
{
	private UserAgentProxy _userAgent;

	DashboardImpl(UserAgentProxy userAgent)
	{
		_userAgent = userAgent;
	}
}
