package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.server.privatedata.FileListElement;
import com.belnonex.iflow.common.server.privatedata.FileListPD;
import com.belnonex.iflow.common.wfapp.WFAppManifest;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIResponseStruct;
import com.belnonex.iflow.dbadapter.dataobjects.KPIThresholdStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.SearchStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;
import com.belnonex.iflow.model.workflow.Dashboard;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.UserInfo;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.utilities.UDDIPublisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.openejb.server.ServerService;
import org.apache.openejb.server.ServiceManager;
import org.apache.openejb.server.SimpleServiceManager;
import org.junit.BeforeClass;
import org.junit.Test;

import uddistub.UddiRegistry;

/**
 * The administration jobs of the client model API (WFAdminSession, and the session's user agent)
 * against the test server: sessions, archiving, saved searches, dashboard and KPIs, workflow
 * application packages and WSDL publishing.
 */
public class WFAdminSessionImplTest
{
	private static final long WAIT_MILLIS = 20000;

	private static Properties connection = new Properties();
	private static WFAdminSessionImpl admin;
	private static UserAgentProxyImpl ua;

	@BeforeClass
	public static void logIn() throws Exception
	{
		TestServer.boot();
		int port = -1;
		for (ServerService s : ((SimpleServiceManager) ServiceManager.get()).getDaemons()) {
			if ("ejbd".equals(s.getName()))
				port = s.getPort();
		}
		connection.put("TWFTransportType", "EE");
		connection.put("NamingProvider", "org.apache.openejb.client.RemoteInitialContextFactory");
		connection.put("NamingProviderURL", "ejbd://127.0.0.1:" + port);
		connection.put("UserAgentServiceName", SystemEnvironment.vUserAgentServiceName);
		connection.put("JmsNamingProvider", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		connection.put("JmsNamingProviderURL", "vm://localhost?create=false");
		connection.put("JmsFactory", "ConnectionFactory");
		connection.put("JmsNotificationTopic", SystemEnvironment.vJmsNotificationTopic);
		connection.put("JmsSQNotificationTopic", SystemEnvironment.vJmsSQNotificationTopic);
		admin = new WFAdminSessionImpl();
		admin.initForApplication(new String[0], connection);
		admin.logIn("iflow", "admin", "admin");
		ua = (UserAgentProxyImpl) admin.getUserAgent();
	}

	private static WFSessionImpl logInAs(String user) throws Exception
	{
		WFSessionImpl session = new WFSessionImpl();
		session.initForApplication(new String[0], connection);
		session.logIn("iflow", user, user);
		return session;
	}

	// ---- sessions ---------------------------------------------------------------------------

	@Test
	public void listUsersForceALogoutAndReadTheStatistics() throws Exception
	{
		WFSessionImpl bob = logInAs("bob");
		long bobId = bob.getClientId();
		assertTrue(clientIds().contains("bob:" + bobId));
		assertTrue(admin.dumpServerStatistics(), admin.dumpServerStatistics().contains("bob," + bobId));

		admin.logoutUser(bobId);
		assertFalse(clientIds().contains("bob:" + bobId));
	}

	@Test
	public void logoutAllUsersKeepsOnlyTheAdmin() throws Exception
	{
		logInAs("alice");
		logInAs("carol");
		admin.logoutAllUsers();
		assertEquals("[admin:" + admin.getClientId() + "]", clientIds());
	}

	@Test
	public void aServerSettingChangesAtRunTime() throws Exception
	{
		Properties change = new Properties();
		change.put("ServerReassignMode", "owner");
		change.put("SecuritySwitch", "true");
		admin.updateIflowProperties(change);
		waitForOption("ServerReassignMode", "owner");
		waitForOption("SecuritySwitch", "true");
		change.put("ServerReassignMode", "regular");
		change.put("SecuritySwitch", "false");
		admin.updateIflowProperties(change);
		waitForOption("ServerReassignMode", "regular");
		waitForOption("SecuritySwitch", "false");
	}

	@Test
	public void resetListsReadTheDirectoryAgain() throws Exception
	{
		File directory = new File(SystemEnvironment.vServerRoot, "directory.properties");
		String before = new String(Files.readAllBytes(directory.toPath()), "ISO-8859-1");
		try {
			write(directory, before + "user.erin=erin\ngroup.Auditors=erin\n");
			admin.resetLDAPUsersList();
			admin.resetLDAPGroupsList();
			assertEquals("erin", ua.dirGetUserList("Auditors")[0]);
		}
		finally {
			write(directory, before);
			admin.resetLDAPUsersList();
			admin.resetLDAPGroupsList();
		}
	}

	@Test
	public void recoverEventsRunsTheUnhandledEventsOfAFailedServer() throws Exception
	{
		long pdId = publishedPlan("Recover", null);
		// A started instance gives the start event, which a failed server left unhandled for another.
		long started = startInstance(pdId);
		waitForState(started, ProcessInstanceStatesEnum.PisClosed.value());
		long piId = ua.pdCreateProcess(pdId, admin.getContext());
		DbServiceSR db = LookupService.getDbService();
		try {
			HistoryStruct start = db.getProcessHistory(started)[0];
			start.historyId = db.getNextObjectId(DbObjectTypeEnum.History);
			start.processInstanceId = piId;
			if (start.producerId == started)
				start.producerId = piId;
			if (start.consumerId == started)
				start.consumerId = piId;
			start.isHandled = 0;
			start.serverName = "FAILED1";
			db.createHistory(start);
		}
		finally {
			LookupService.releaseConnection(db);
		}
		try {
			admin.recoverEvents("FAILED1");
			fail("recovered outside a cluster");
		}
		catch (ModelException e) {
			assertEquals(21402, rootCode(e));
		}
		Properties cluster = new Properties();
		cluster.put("ServerInCluster", "true");
		admin.updateIflowProperties(cluster);
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!SystemEnvironment.vServerInCluster && System.currentTimeMillis() < end)
			Thread.sleep(50);
		try {
			admin.recoverEvents("FAILED1");
			waitForState(piId, ProcessInstanceStatesEnum.PisClosed.value());
		}
		finally {
			cluster.put("ServerInCluster", "false");
			admin.updateIflowProperties(cluster);
		}
	}

	// ---- archiving --------------------------------------------------------------------------

	@Test
	public void archiveAClosedInstanceAndItsPlanAndReadThemBack() throws Exception
	{
		long pdId = publishedPlan("Archive", null);
		long piId = startInstance(pdId);
		waitForState(piId, ProcessInstanceStatesEnum.PisClosed.value());

		admin.archiveClosedProcess(piId);
		assertTrue(listIds(16).contains(piId));
		ProcessInstance archived = admin.getArchivedProcess(piId);
		assertEquals(piId, archived.getId());
		assertTrue(archived instanceof ArchivedProcessInstanceImpl);
		assertEquals(0, ua.getProcInstsIdsForProcDef(pdId, admin.getContext()).length);

		long from = System.currentTimeMillis();
		long second = startInstance(pdId);
		waitForState(second, ProcessInstanceStatesEnum.PisClosed.value());
		long[] archivedIds = admin.archiveClosedProcesses(new java.util.Date(from), new java.util.Date());
		assertEquals("[" + second + "]", java.util.Arrays.toString(archivedIds));

		admin.obsoletePlan(pdId);
		admin.archivePlan(pdId);
		assertTrue(listIds(15).contains(pdId));
		Plan plan = admin.getArchivedPlan(pdId);
		assertEquals(pdId, plan.getId());
		assertTrue(plan.getName().startsWith("Archive"));
	}

	@Test
	public void aRunningInstanceIsNotArchived() throws Exception
	{
		long pdId = publishedPlan("Running", "Clerks");
		long piId = startInstance(pdId);
		try {
			admin.archiveClosedProcess(piId);
			fail("archived a running instance");
		}
		catch (ModelException e) {
			assertFalse(listIds(16).contains(piId));
		}
		ua.piAbort(piId, admin.getContext());
	}

	@Test
	public void createAPlanAndAnInstanceFromArchiveXml() throws Exception
	{
		long pdId = publishedPlan("Restore", null);
		long piId = startInstance(pdId);
		waitForState(piId, ProcessInstanceStatesEnum.PisClosed.value());
		String instanceXml = admin.saveProcessToXML(piId);
		String planXml = admin.savePlanToXML(pdId);

		Plan copy = admin.createPlanFromXML(planXml);
		assertTrue(copy.getId() != pdId);
		assertEquals(admin.getPlanFromXML(planXml).getName(), copy.getName());
		assertEquals(ProcessDefinitionStatesEnum.Draft.value(), copy.getState());

		ProcessInstanceStruct pis = ua.createProcInstFromXML(instanceXml, admin.getContext());
		assertEquals(piId, pis.processInstanceId);
		assertEquals(ProcessInstanceStatesEnum.PisClosed.value(), pis.state);
	}

	// ---- saved searches ---------------------------------------------------------------------

	@Test
	public void savedSearchesAreCreatedChangedListedAndDeleted() throws Exception
	{
		SearchStruct open = search("open", "state = 1", true);
		ua.createSearch(open);
		ua.createSearch(search("mine", "initiator = 'admin'", false));
		assertEquals("state = 1", ua.getSearch("admin", "open", "WorkItem").query);
		assertEquals("open", ua.getDefaultSearchQuery("admin", "WorkItem").queryName);

		open.query = "state = 2";
		open.isDefault = false;
		ua.updateSearch(open);
		assertEquals("state = 2", ua.getSearch("admin", "open", "WorkItem").query);
		assertNull(ua.getDefaultSearchQuery("admin", "WorkItem"));
		assertEquals(2, ua.getAllSearchs("admin", "WorkItem").length);

		ua.deleteSearch("admin", "open", "WorkItem");
		ua.deleteSearch("admin", "mine", "WorkItem");
		assertNull(ua.getSearch("admin", "open", "WorkItem"));
		assertEquals(0, ua.getAllSearchs("admin", "WorkItem").length);
	}

	private static SearchStruct search(String name, String query, boolean isDefault)
	{
		SearchStruct s = new SearchStruct();
		s.userId = "admin";
		s.queryName = name;
		s.queryType = "WorkItem";
		s.query = query;
		s.isDefault = isDefault;
		return s;
	}

	// ---- dashboard and KPIs -----------------------------------------------------------------

	@Test
	public void dashboardFiguresAndAKpiWithThresholds() throws Exception
	{
		Dashboard dashboard = admin.getDashboard();
		long pdId = publishedPlan("Dashboard", "Approvers");
		long reviewId = ua.pdGetAllDetails(pdId, admin.getContext()).activityDefinitions[1].activityDefinitionId;
		long piId = startInstance(pdId);
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (dashboard.getNoOfActivitiesWaiting(reviewId) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(1, dashboard.getNoOfActivitiesWaiting(reviewId));
		assertEquals(1, dashboard.getNoOfProcessesWaiting(pdId));
		assertTrue(dashboard.getActivityWaitTime(reviewId) >= 0);
		assertTrue(dashboard.getAllProcessesWaiting() >= 1);
		assertTrue(dashboard.getAllTemplates().containsKey(new Long(pdId)));
		assertEquals("Review", dashboard.getAllActivities(pdId).get(new Long(reviewId)));

		KPIDefinitionStruct kpi = new KPIDefinitionStruct();
		kpi.figure = 4;
		kpi.objectId = pdId;
		kpi.thresholds = new KPIThresholdStruct[] {threshold(1, "mail:carol")};
		dashboard.addKPI(kpi);
		kpi = findKpi(dashboard, pdId);
		assertEquals(1, dashboard.getKPIValue(kpi.kpiId));

		kpi.thresholds = new KPIThresholdStruct[] {threshold(5, "mail:admin"), kpi.thresholds[0]};
		dashboard.updateKPIDef(kpi);
		KPIDefinitionStruct read = findKpi(dashboard, pdId);
		assertEquals(2, read.thresholds.length);
		assertEquals("mail:admin", read.thresholds[0].responses[0].action);

		WFSessionImpl carol = logInAs("carol");
		long reviewInstance = ClientSessions.activity(ua.piGetAllDetails(piId, admin.getContext()), "Review")
			.getActivityInstanceId();
		WFObjectFactory.getWorkItem(ClientSessions.workItem(carol, reviewInstance, "carol"), carol).makeChoice("go");
		carol.logOut();
		waitForState(piId, -1);
		assertEquals(0, dashboard.getKPIValue(kpi.kpiId));
		assertTrue(dashboard.getActivityCycleTime(reviewId) > 0);
		assertTrue(dashboard.getAvgTimeAllActivity() > 0);
		dashboard.deleteKPIDef(kpi.kpiId);
		assertNull(findKpi(dashboard, pdId));
	}

	private static KPIThresholdStruct threshold(long value, String action)
	{
		KPIResponseStruct r = new KPIResponseStruct();
		r.action = action;
		KPIThresholdStruct t = new KPIThresholdStruct();
		t.value = value;
		t.responses = new KPIResponseStruct[] {r};
		return t;
	}

	/** The KPI of the plan or activity. */
	private static KPIDefinitionStruct findKpi(Dashboard dashboard, long objectId) throws Exception
	{
		KPIDefinitionStruct[] all = dashboard.getKPIThresholdDefs();
		for (int i = 0; i < all.length; i++) {
			if (all[i].objectId == objectId)
				return all[i];
		}
		return null;
	}

	// ---- workflow application packages ------------------------------------------------------

	@Test
	public void packageAPlanWithItsFormsAndInstallIt() throws Exception
	{
		File form = new File(SystemEnvironment.vServerRoot, "forms/review.html");
		form.getParentFile().mkdirs();
		write(form, "<form>review</form>");
		long pdId = formPlan(form.getPath());

		WFAppManifest manifest = admin.getWFAppManifest(new long[] {pdId});
		assertTrue(manifest.getPackageName().startsWith("I-BPM_Package"));
		assertTrue(manifest.getFiles().contains(form.getPath()));
		manifest = admin.checkWFAppManifest(manifest);
		String packagePath = admin.packageWFApp(manifest);
		assertTrue(new File(packagePath).isFile());

		form.delete();
		String installed = admin.installWFApp(packagePath);
		assertTrue(installed, new File(installed).isDirectory());
		assertEquals("<form>review</form>", new String(Files.readAllBytes(form.toPath()), "UTF-8"));
		assertFalse(new File(packagePath).exists());
	}

	@Test
	public void aManifestWithAMissingFileFailsTheCheck() throws Exception
	{
		long pdId = formPlan(new File(SystemEnvironment.vServerRoot, "forms/gone.html").getPath());
		WFAppManifest manifest = admin.getWFAppManifest(new long[] {pdId});
		try {
			admin.checkWFAppManifest(manifest);
			fail("checked a manifest whose form is missing");
		}
		catch (ModelException e) {
			assertEquals(22015, e.getErrorCode());
		}
	}

	/** A plan whose activity has the form of that path. */
	private static long formPlan(String formPath) throws Exception
	{
		FileListPD forms = new FileListPD();
		forms.addFileListElement(new FileListElement("review", formPath));
		ProcessDefinitionStruct pds = plan("Package", "Clerks");
		pds.activityDefinitions[1].formPath = FileListPD.convertToXML(forms).getBytes("UTF-8");
		return ua.createProcessDefinition(pds, admin.getContext());
	}

	// ---- WSDL publishing --------------------------------------------------------------------

	@Test
	public void publishingAPlanPublishesItsWsdlInTheRegistry() throws Exception
	{
		String before = SystemEnvironment.vUddiPublishURL;
		UddiRegistry registry = UddiRegistry.start(0);
		SystemEnvironment.vUddiPublishURL = registry.url();
		SystemEnvironment.vUddiInquiryURL = registry.url();
		try {
			long pdId = publishedPlan("Service", null);
			ProcessDefinitionStruct pds = ua.pdGetAllDetails(pdId, admin.getContext());
			String wsdl = new UDDIPublisher(pds, "admin", "admin").getPdWsdlURL(
				SystemEnvironment.vServerEMailBaseURL, pds.label, pdId, "1.0");
			assertTrue(registry.published().contains(wsdl));
			admin.syncUpWithRepository();
			assertTrue(registry.published().contains(
				UDDIPublisher.getCLWebservicesWsdlURL(SystemEnvironment.vServerEMailBaseURL)));
			// the registration address names the user, not the password
			assertFalse(registry.published().toString(), registry.published().toString().contains("&p="));
			assertEquals(1, java.util.Collections.frequency(registry.published(), wsdl));
			admin.obsoletePlan(pdId);
			assertFalse(registry.published().contains(wsdl));
		}
		finally {
			SystemEnvironment.vUddiPublishURL = before;
			SystemEnvironment.vUddiInquiryURL = before;
			registry.stop();
		}
	}

	// ---- helpers ----------------------------------------------------------------------------

	private static String clientIds() throws Exception
	{
		UserInfo[] users = admin.getAllUserAgentInfo();
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (int i = 0; i < users.length; i++)
			ids.add(users[i].getUserName() + ":" + users[i].getClientId());
		java.util.Collections.sort(ids);
		return ids.toString();
	}

	private static java.util.List<Long> listIds(int filter) throws Exception
	{
		WFObjectListImpl list = new WFObjectListImpl(admin);
		list.openList(filter);
		Object[] objects = list.getAllObjects();
		list.closeList();
		java.util.List<Long> ids = new java.util.ArrayList<Long>();
		for (int i = 0; i < objects.length; i++) {
			Object o = objects[i];
			ids.add(new Long(o instanceof Plan ? ((Plan) o).getId() : ((ProcessInstance) o).getId()));
		}
		return ids;
	}

	private static void waitForOption(String name, String value) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!value.equals(admin.getServerOption(name))) {
			if (System.currentTimeMillis() > end)
				fail(name + " is not " + value + " but " + admin.getServerOption(name));
			Thread.sleep(50);
		}
	}

	/** Waits for the state; -1: any state other than running. */
	private static void waitForState(long piId, int state) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			int now = ua.piGetAllDetails(piId, admin.getContext()).state;
			if (now == state || (state == -1 && now != ProcessInstanceStatesEnum.PisRunning.value()))
				return;
			if (System.currentTimeMillis() > end)
				fail("instance " + piId + " not in state " + state + " but " + now);
			Thread.sleep(100);
		}
	}

	private static int rootCode(ModelException e)
	{
		Throwable t = e;
		int code = (int) e.getErrorCode();
		while (t.getCause() != null) {
			t = t.getCause();
			if (t instanceof com.belnonex.iflow.common.exceptions.IflowException)
				code = (int) ((com.belnonex.iflow.common.exceptions.IflowException) t).getErrorCode();
		}
		return code;
	}

	private static long startInstance(long pdId) throws Exception
	{
		long piId = ua.pdCreateProcess(pdId, admin.getContext());
		ua.piStart(piId, admin.getContext());
		return piId;
	}

	/** Start -> Exit, or Start -> Review (by the role) -> Exit; published. */
	private static long publishedPlan(String label, String role) throws Exception
	{
		long pdId = ua.createProcessDefinition(plan(label, role), admin.getContext());
		admin.publishPlan(pdId);
		return pdId;
	}

	private static ProcessDefinitionStruct plan(String label, String role) throws Exception
	{
		ObjectIDRange ids = ua.getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, 5);
		ActivityDefinitionStruct start = node(ids, 0, "Start", null);
		ActivityDefinitionStruct exit = node(ids, 1, "Exit", null);
		ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
		pds.label = label + System.nanoTime();
		pds.title = label;
		if (role == null) {
			pds.activityDefinitions = new ActivityDefinitionStruct[] {start, exit};
			pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow(ids, start, exit)};
		}
		else {
			ActivityDefinitionStruct review = node(ids, 2, "Review", role);
			pds.activityDefinitions = new ActivityDefinitionStruct[] {start, review, exit};
			pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow(ids, start, review), arrow(ids, review, exit)};
		}
		return pds;
	}

	private static ActivityDefinitionStruct node(ObjectIDRange ids, int type, String label, String role)
		throws Exception
	{
		ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
		ads.activityDefinitionId = ids.consume();
		ads.activityTypeId = type;
		ads.label = label;
		ads.role = role;
		return ads;
	}

	private static ArrowDefinitionStruct arrow(ObjectIDRange ids, ActivityDefinitionStruct from,
		ActivityDefinitionStruct to) throws Exception
	{
		ArrowDefinitionStruct ards = new ArrowDefinitionStruct();
		ards.arrowDefinitionId = ids.consume();
		ards.srcActivityDefinitionId = from.activityDefinitionId;
		ards.targetActivityDefinitionId = to.activityDefinitionId;
		ards.label = "go";
		return ards;
	}

	private static void write(File file, String text) throws Exception
	{
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("ISO-8859-1"));
		}
	}
}
