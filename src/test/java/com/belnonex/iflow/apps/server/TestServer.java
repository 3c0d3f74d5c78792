package com.belnonex.iflow.apps.server;

import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.diradapter.impl.FileDirectory;
import com.belnonex.iflow.serveree.intf.UserAgentSR;
import com.belnonex.iflow.serveree.intf.UserAgentServiceSH;
import com.belnonex.iflow.serveree.intf.UserAgentServiceSR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.naming.Context;

/**
 * The workflow server of the tests: the container of IflowServer booted once in the test JVM, on
 * free loopback ports, with an in-memory database and a directory of test users in a temporary
 * server root. Every user's password is the user name.
 */
public final class TestServer
{
	/**
	 * admin is in the admin role; alice and bob are Clerks, carol is an Approver; the Buyers role
	 * holds the Clerks and dave, who is no user.
	 */
	private static final String DIRECTORY =
		"user.admin=admin\nuser.alice=alice\nuser.bob=bob\nuser.carol=carol\n"
		+ "role.AdminRole=admin\ngroup.Clerks=alice,bob\ngroup.Approvers=carol\nrole.Buyers=Clerks,dave\n";

	/**
	 * Set on the first boot and never cleared, so every later boot returns the same context.
	 */
	private static Context context;
	private static String ejbdUrl;
	private static String brokerUrl;

	private TestServer()
	{
	}

	/**
	 * Synchronized so that concurrent callers start the server only once.
	 */
	public static synchronized Context boot() throws Exception
	{
		if (context == null) {
			// A fresh temporary root on every JVM, holding the user directory file.
			File root = Files.createTempDirectory("iflow-server-root").toFile();
			try (OutputStream out = new FileOutputStream(new File(root, FileDirectory.FILE_NAME))) {
				out.write(DIRECTORY.getBytes("ISO-8859-1"));
			}
			// Each port is one the system reported free a moment earlier, from a socket that is
			// already closed.
			int ejbdPort = freePort();
			String broker = "tcp://127.0.0.1:" + freePort();
			context = IflowServer.start(root.getPath(), "jdbc:hsqldb:mem:iflowtest", "127.0.0.1", ejbdPort, broker);
			ejbdUrl = "ejbd://127.0.0.1:" + ejbdPort;
			brokerUrl = broker;
			// The document root is moved into the temporary root, away from the configured one.
			SystemEnvironment.vDMSRoot = new File(root, "dms").getPath();
		}
		return context;
	}

	/** The user agent service, as a client reaches it under UserAgentServiceName. */
	public static UserAgentServiceSR userAgentService() throws Exception
	{
		return ((UserAgentServiceSH) boot().lookup(SystemEnvironment.vUserAgentServiceName)).create();
	}

	/** Signs the user in (password = user name) with a client's signature. */
	public static UserAgentSR login(String user) throws Exception
	{
		// The first argument carries the client's version and build ahead of the user name.
		return userAgentService().login("Version=1,Build=1," + user, user);
	}

	/** The client settings (bundle iFlowClient) with this server's ejbd and broker addresses. */
	public static Properties clientSettings() throws Exception
	{
		// Boots first so that ejbdUrl and brokerUrl are set.
		boot();
		Properties p = new Properties();
		ResourceBundle bundle = ResourceBundle.getBundle("iFlowClient");
		for (String key : bundle.keySet())
			p.setProperty(key, bundle.getString(key));
		// These two override the values from the bundle.
		p.setProperty("NamingProviderURL", ejbdUrl);
		p.setProperty("JmsNamingProviderURL", brokerUrl);
		return p;
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
