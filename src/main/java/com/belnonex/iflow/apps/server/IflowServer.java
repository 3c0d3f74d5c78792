package com.belnonex.iflow.apps.server;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.diradapter.impl.FileDirectory;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Starts the workflow server: reads the settings (bundle ibpm), boots OpenEJB embedded with the
 * beans of META-INF/ejb-jar.xml, ejbd on the host and port of NamingProviderUrl, an ActiveMQ
 * broker on JMSNamingProviderURL with the topics the settings name (JMS*Topic), and the HSQLDB
 * database &lt;ServerRoot&gt;/db/iflow; creates the schema when it is absent, starts the timers
 * that wait in it, and stays up until the process ends.
 */
public class IflowServer
{
	private static final String LOCAL_FACTORY = "org.apache.openejb.core.LocalInitialContextFactory";
	private static final String RESOURCE_ADAPTER = "iflowResourceAdapter";
	private static DebugLog dLog = new DebugLog("IflowServer:");

	static {
		// The settings load in SystemEnvironment's static initializer, which reading a field it
		// inherits from BaseSystemEnvironment (vServerRoot, vJmsFactory, ...) does not run.
		try {
			Class.forName(SystemEnvironment.class.getName());
		}
		catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		File root = new File(SystemEnvironment.vServerRoot);
		root.mkdirs();
		// Only written when absent, so users added to an existing directory are kept.
		writeDirectoryIfAbsent(new File(root, FileDirectory.FILE_NAME));
		URI ejbd = new URI(SystemEnvironment.vNamingProperties.getProperty(Context.PROVIDER_URL));
		// write_delay=false makes HSQLDB write each commit to its log at once, so a commit
		// survives the process being killed. A root of /srv/iflow gives
		// jdbc:hsqldb:file:/srv/iflow/db/iflow;hsqldb.write_delay=false.
		String dbUrl = "jdbc:hsqldb:file:" + new File(root, "db/iflow").getAbsolutePath()
			+ ";hsqldb.write_delay=false";
		start(root.getPath(), dbUrl, ejbd.getHost(), ejbd.getPort(),
			SystemEnvironment.vJmsProperties.getProperty(Context.PROVIDER_URL));
		dLog.prn(-1, "Workflow server " + SystemEnvironment.vServerName + " started: ejbd://"
			+ ejbd.getHost() + ":" + ejbd.getPort() + ", root " + root.getAbsolutePath());
		// Waits on its own thread, which never ends, so the process stays up and the container
		// keeps serving.
		Thread.currentThread().join();
	}

	/**
	 * Boots the container in this process, creates the schema when it is absent and gives the
	 * script host objects their services.
	 *
	 * @param serverRoot the server root (setting ServerRoot), holding directory.properties
	 * @param jdbcUrl the HSQLDB database of the DataSource named by the setting DBDataSource
	 * @param brokerUrl the broker's transport, tcp://host:port
	 * @return a context on the container
	 */
	public static Context start(String serverRoot, String jdbcUrl, String ejbdHost, int ejbdPort,
			String brokerUrl) throws Exception
	{
		// Set before the container boots, so the code it runs sees the root passed in here.
		SystemEnvironment.vServerRoot = serverRoot;
		// The address this server names itself by (a remote sub-process reports back to it).
		SystemEnvironment.vNamingProperties.put(Context.PROVIDER_URL, "ejbd://" + ejbdHost + ":" + ejbdPort);
		// ObjectMessages of other packages are refused by ActiveMQ.
		System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "java.lang,java.util,com.belnonex");
		// The server code's plain new InitialContext() reaches the container.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, LOCAL_FACTORY);

		// OpenEJB reads these when the InitialContext below boots it. Remotable makes it serve
		// over the network, and only over ejbd, since ejbds and admin are off.
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, LOCAL_FACTORY);
		p.put("openejb.embedded.remotable", "true");
		p.put("ejbd.bind", ejbdHost);
		p.put("ejbd.port", String.valueOf(ejbdPort));
		p.put("ejbds.disabled", "true");
		p.put("admin.disabled", "true");

		// The connection factory and the MDB container refer to this adapter by this id, so all
		// three must share it.
		p.put(RESOURCE_ADAPTER, "new://Resource?type=ActiveMQResourceAdapter");
		// The broker runs inside this process without JMX or persistence, so messages not yet
		// delivered when the server stops are lost.
		p.put(RESOURCE_ADAPTER + ".BrokerXmlConfig", "broker:(" + brokerUrl + ")?useJmx=false&persistent=false");
		p.put(RESOURCE_ADAPTER + ".ServerUrl", brokerUrl);
		p.put(SystemEnvironment.vJmsFactory, "new://Resource?type=javax.jms.ConnectionFactory");
		p.put(SystemEnvironment.vJmsFactory + ".ResourceAdapter", RESOURCE_ADAPTER);
		p.put("iflowMdbContainer", "new://Container?type=MESSAGE");
		p.put("iflowMdbContainer.ResourceAdapter", RESOURCE_ADAPTER);
		// Binds the beans FlowEngine and PropertyChange to the enactment and trigger topics.
		p.put("FlowEngine.activation.destination", SystemEnvironment.vJmsEnactmentTopic);
		p.put("PropertyChange.activation.destination", SystemEnvironment.vJmsTriggerTopic);
		String[] topics = {SystemEnvironment.vJmsEnactmentTopic, SystemEnvironment.vJmsNotificationTopic,
			SystemEnvironment.vJmsSQNotificationTopic, SystemEnvironment.vJmsEmailNotificationTopic,
			SystemEnvironment.vJmsAnalyticsTopic, SystemEnvironment.vJmsTriggerTopic,
			SystemEnvironment.vJmsTimerTaskTopic};
		// Topics the settings leave unset or empty are skipped rather than declared with an empty
		// id. A name listed twice is declared again with the same value.
		for (int i = 0; i < topics.length; i++) {
			if (topics[i] != null && topics[i].length() > 0) {
				p.put(topics[i], "new://Resource?type=javax.jms.Topic");
				p.put(topics[i] + ".destination", topics[i]);
			}
		}

		String ds = SystemEnvironment.vDBDataSource;
		// Being JTA-managed, its connections join the container's transactions. sa with an empty
		// password is HSQLDB's default user.
		p.put(ds, "new://Resource?type=DataSource");
		p.put(ds + ".JdbcDriver", "org.hsqldb.jdbcDriver");
		p.put(ds + ".JdbcUrl", jdbcUrl);
		p.put(ds + ".UserName", "sa");
		p.put(ds + ".Password", "");
		p.put(ds + ".JtaManaged", "true");

		// Boots the container, so every property above and the system properties must be set
		// before this.
		Context ctx = new InitialContext(p);
		// Fails when the beans could not be deployed.
		ctx.lookup(SystemEnvironment.vUserAgentServiceName);
		// The schema must exist before the timers start, since they wait in the database.
		createSchemaIfAbsent((DataSource) ctx.lookup("openejb:Resource/" + ds));
		// The timers that were waiting when the server stopped wait again.
		ServerEnvServices.te.start();
		ServerEnactmentContextImpl.initServices();
		return ctx;
	}

	/**
	 * Puts the database in multi-version mode, where the users' transactions and the flow engine's
	 * do not deadlock on table locks, and runs iflow-schema.sql when the table ProcessInstance is
	 * absent.
	 */
	static void createSchemaIfAbsent(DataSource ds) throws Exception
	{
		try (Connection con = ds.getConnection()) {
			try (Statement st = con.createStatement()) {
				// Runs on every start, not only when the schema is created, so an existing
				// database is switched too.
				st.execute("SET DATABASE TRANSACTION CONTROL MVCC");
			}
			// Upper case, because HSQLDB stores unquoted table names that way.
			try (ResultSet rs = con.getMetaData().getTables(null, null, "PROCESSINSTANCE", null)) {
				if (rs.next())
					return;
			}
			dLog.prn(-1, "Creating the database schema");
			// Statements end with ';' at the end of a line; lines starting with "--" are comments.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					IflowServer.class.getClassLoader().getResourceAsStream("iflow-schema.sql"), "UTF-8"));
				Statement st = con.createStatement()) {
				StringBuffer sql = new StringBuffer();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String t = line.trim();
					// Only whole comment lines are dropped. A "--" after a statement on the same
					// line stays in its text.
					if (t.startsWith("--") || t.length() == 0)
						continue;
					sql.append(line).append('\n');
					if (t.endsWith(";")) {
						// Runs the statement without its last ';': "CREATE TABLE A (X INT);" runs
						// "CREATE TABLE A (X INT)". Text after the file's last ';' is never run.
						st.execute(sql.substring(0, sql.lastIndexOf(";")));
						sql.setLength(0);
					}
				}
			}
		}
	}

	/** A first directory with the user admin (password admin) in the admin role. */
	private static void writeDirectoryIfAbsent(File file) throws Exception
	{
		if (file.exists())
			return;
		// The role and group names come from SystemEnvironment, so the file matches the running
		// settings.
		String text = "# Users (user.<name>=<password>), groups and roles (group.<name>, role.<name> = comma list\n"
			+ "# of users or groups) and user profiles (profile.<user>.<attribute>=<value>).\n"
			+ "user.admin=admin\n"
			+ "role." + SystemEnvironment.vAdminRole + "=admin\n"
			+ "group." + SystemEnvironment.vTemplatePublishers + "=admin\n";
		try (OutputStream out = new FileOutputStream(file)) {
			// ISO-8859-1 is the encoding Properties.load(InputStream) reads.
			out.write(text.getBytes("ISO-8859-1"));
		}
		dLog.prn(1, "Created " + file.getAbsolutePath() + " with the user admin (password admin); change it.");
	}
}
