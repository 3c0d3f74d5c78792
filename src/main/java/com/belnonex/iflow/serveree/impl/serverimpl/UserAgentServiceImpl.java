package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.serveree.intf.UserAgentSH;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

/**
 * Stateless session bean behind UserAgentServiceSR: signs users in and creates one user agent
 * bean (UserAgentImpl) for each signed-in client.
 */
public class UserAgentServiceImpl implements SessionBean
{
	/**
	 * One log prefix for the sign-in service; the bean keeps no other state.
	 */
	private DebugLog dLog = new DebugLog("UAS:");

	/**
	 * The bean keeps no state per client, so the container callbacks have nothing to do.
	 */
	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	/**
	 * Signs a user in.
	 * @param userSignature "Version=...,Build=...,userName"
	 */
	public UserAgentSR login(String userSignature, String password) throws ServerOperationFailed
	{
		// Each kind of sign-in differs only in the admin flag and the JNDI name of the user agent
		// home it creates from.
		return createUserAgent(userSignature, password, false, SystemEnvironment.vUserAgentName);
	}

	/** Signs in a user of the admin role; the user agent then allows the admin methods. */
	public UserAgentSR adminLogin(String userSignature, String password) throws ServerOperationFailed
	{
		return createUserAgent(userSignature, password, true, SystemEnvironment.vAdminUserAgentName);
	}

	/** Signs a connector in. */
	public UserAgentSR connectorLogin(String userSignature, String password) throws ServerOperationFailed
	{
		return createUserAgent(userSignature, password, false, SystemEnvironment.vConnectorUserAgentName);
	}

	/** The server name, the signed-in clients and the memory in use, as text. */
	public String dumpServerStatistics() throws ServerOperationFailed
	{
		Hashtable agents = ActiveUsers.getAllUserAgents();
		StringBuffer sb = new StringBuffer();
		sb.append("Server: ").append(SystemEnvironment.vServerName).append('\n');
		sb.append("Time: ").append(new Date()).append('\n');
		sb.append("Active clients: ").append(agents.size()).append('\n');
		for (Enumeration e = agents.keys(); e.hasMoreElements();)
			sb.append("  ").append(e.nextElement()).append('\n');
		Runtime rt = Runtime.getRuntime();
		// Bytes in use and in total, both divided by 1024: a total of 268435456 with 67108864 free
		// prints "196608/262144".
		sb.append("Memory used/total (KB): ").append((rt.totalMemory() - rt.freeMemory()) / 1024)
			.append('/').append(rt.totalMemory() / 1024).append('\n');
		return sb.toString();
	}

	/** The user name at the end of "Version=...,Build=...,userName"; a plain name stays as it is. */
	static String getUserName(String userSignature)
	{
		// Example: "Version=5,Build=12,user1" gives "user1"; "Version=5,Build=12" with no name
		// gives "" and the sign-in fails with 10110.
		String name = userSignature;
		if (name.startsWith("Version=")) {
			int build = name.indexOf(",Build=");
			// The search starts past ",Build=", so the comma found is the one that ends the build
			// number.
			int comma = build < 0 ? -1 : name.indexOf(',', build + 1);
			name = comma < 0 ? "" : name.substring(comma + 1);
		}
		return name.trim();
	}

	private UserAgentSR createUserAgent(String userSignature, String password, boolean admin,
			String userAgentName) throws ServerOperationFailed
	{
		// A null signature counts as an empty name and fails with 10110.
		String userName = userSignature == null ? "" : getUserName(userSignature);
		if (DebugLog.TRACE_INF) dLog.prn("createUserAgent(" + userName + ", admin=" + admin + ")");
		if (userName.length() == 0) {
			ServerOperationFailed sof = new ServerOperationFailed(10110);
			dLog.prn(0, "login: " + sof);
			throw sof;
		}
		// The password is checked only once the name is known to be non-empty.
		if (!LookupService.getAuthenticationService().authenticate(userName, password)) {
			ServerOperationFailed sof = new ServerOperationFailed(10157);
			dLog.prn(-1, ErrorMessage.getErrorString(18816) + ": " + userName);
			throw sof;
		}
		// The admin role is checked after the password, so an unknown user never gets past 10157.
		if (admin && !isAdminRole(userName)) {
			ServerOperationFailed sof = new ServerOperationFailed(10111, userName);
			dLog.prn(0, "adminLogin: " + sof);
			throw sof;
		}
		// A client id is taken only once every check has passed.
		long clientId = ActiveUsers.nextClientId();
		String clientContext = ActiveUsers.makeClientContext(userName, clientId);
		UserAgentSR userAgent;
		try {
			UserAgentSH home = (UserAgentSH) new InitialContext().lookup(userAgentName);
			userAgent = home.create(userName, password, clientId, clientContext, admin);
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10109, e);
			dLog.prnEx(sof, "createUserAgent");
			throw sof;
		}
		// The client is registered only after the user agent was created, so a failed create
		// (10109) leaves no entry.
		ActiveUsers.addClient(clientContext, userAgent);
		dLog.prn(-1, ErrorMessage.getErrorString(18835) + ": " + clientContext);
		return userAgent;
	}

	/** Whether the user is a member of the admin role (setting AdminRole). */
	private boolean isAdminRole(String userName) throws ServerOperationFailed
	{
		String[] admins = LookupService.getDirectoryService().getUserList(SystemEnvironment.vAdminRole);
		// A missing role list fails the admin sign-in with 10120 instead of counting as not an
		// admin.
		if (admins == null) {
			ServerOperationFailed sof = new ServerOperationFailed(10120);
			dLog.prn(0, "adminLogin: " + sof);
			throw sof;
		}
		for (int i = 0; i < admins.length; i++) {
			// The names match without regard to case.
			if (admins[i].equalsIgnoreCase(userName))
				return true;
		}
		return false;
	}
}
