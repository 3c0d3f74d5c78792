package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The clients signed in to this server. Each one is kept under its client context
 * "userName,clientId" with its user agent bean.
 */
public class ActiveUsers
{
	/**
	 * Single calls lock the table themselves. The scans below lock it as a whole, so no put or
	 * remove runs while they enumerate.
	 */
	private static final Hashtable clients = new Hashtable();
	/** Client ids start at the start-up time, so ids of an earlier run (element locks) are not reused. */
	private static long lastClientId = System.currentTimeMillis();
	private static DebugLog dLog = new DebugLog("ActiveUsers:");

	/** A new client id. */
	public static synchronized long nextClientId()
	{
		// Synchronized so two callers never get the same id. If start-up was at 1000, the ids
		// handed out are 1001, 1002, and so on.
		return ++lastClientId;
	}

	/** The client context of a client id. */
	public static String makeClientContext(String userName, long clientId)
	{
		// The user name must not contain a comma. For "a,b" with id 7, the parsers below read the
		// name "a" and then fail to read the id, so they give -1.
		return userName + "," + clientId;
	}

	/**
	 * The context the server acts under for its own work, named by the user it records (such as
	 * "iflowTrigger"); its client id 0 belongs to no client.
	 */
	public static String getServerInternalContext(String name)
	{
		return makeClientContext(name, 0);
	}

	public static void addClient(String clientContext, UserAgentSR userAgent)
	{
		if (DebugLog.TRACE_INF) dLog.prn("addClient(" + clientContext + ")");
		// Adding a context that is already present replaces its user agent.
		clients.put(clientContext, userAgent);
	}

	/** Whether the client context belongs to a signed-in client. */
	public static boolean authenticate(String clientContext) throws ServerOperationFailed
	{
		// Only the presence of the whole context string counts; its id part is not checked on its
		// own.
		return clientContext != null && clients.containsKey(clientContext);
	}

	/** The user name of a client context, null if there is none. */
	public static String getClientLoginNameFromContext(String clientContext)
	{
		if (clientContext == null)
			return null;
		StringTokenizer st = new StringTokenizer(clientContext, ",");
		// StringTokenizer skips empty tokens, so ",1001" gives the name "1001", and "" gives null.
		return st.hasMoreTokens() ? st.nextToken() : null;
	}

	/** The client id of a client context, -1 if there is none. */
	public static long getClientIdFromContext(String clientContext)
	{
		if (clientContext == null)
			return -1;
		StringTokenizer st = new StringTokenizer(clientContext, ",");
		// A context without a comma, or with an empty name such as ",1001", has fewer than two
		// tokens and gives -1.
		if (st.countTokens() < 2)
			return -1;
		st.nextToken();
		try {
			// Trimming allows "user, 1001". Any tokens after the id are ignored.
			return Long.parseLong(st.nextToken().trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void deleteClient(long clientId)
	{
		if (DebugLog.TRACE_INF) dLog.prn("deleteClient(" + clientId + ")");
		synchronized (clients) {
			for (Enumeration e = clients.keys(); e.hasMoreElements();) {
				String ctx = (String) e.nextElement();
				// Removes every context with this id, whatever its user name.
				if (getClientIdFromContext(ctx) == clientId)
					clients.remove(ctx);
			}
		}
	}

	/** The user agent (UserAgentSR) of a client, null if it is not signed in. */
	public static Object getClient(long clientId)
	{
		synchronized (clients) {
			for (Enumeration e = clients.keys(); e.hasMoreElements();) {
				String ctx = (String) e.nextElement();
				// If one id is present under several names, which one is returned depends on the
				// table's order.
				if (getClientIdFromContext(ctx) == clientId)
					return clients.get(ctx);
			}
		}
		return null;
	}

	/** A copy of the table: client context -> UserAgentSR. */
	public static Hashtable getAllUserAgents()
	{
		// The copy can be iterated without holding the lock. The user agents in it are the same
		// objects as in the table.
		return (Hashtable) clients.clone();
	}
}
