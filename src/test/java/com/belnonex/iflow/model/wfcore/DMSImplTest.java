package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dmsadapter.dataobjects.EntityTypeEnum;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfadapter.Document;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DMSEntityValue;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The document store through the client model's DMSImpl, as alice. */
public class DMSImplTest
{
	private static UserAgentSR alice;
	private static WFSessionImpl session;
	private static DMSImpl dms;
	private static File root;

	interface Call { void run() throws Exception; }

	@BeforeClass
	public static void logIn() throws Exception
	{
		// The server is booted before any login; every test shares this one signed-in user agent,
		// which logOut ends.
		TestServer.boot();
		alice = TestServer.login("alice");
		// WFSession.logIn is not wired to the EE server yet: the session is put together on the
		// signed-in user agent.
		session = new WFSessionImpl();
		UserAgentProxyImpl proxy = new UserAgentProxyImpl(session);
		proxy.setWrappedObject(alice);
		session._userAgent = proxy;
		session._userName = "alice";
		session._context = Long.toString(alice.getClientId());
		// Notifications are not wired either: the server proxy takes the listeners and sends none.
		session._uasp = (UserAgentServiceProxy) Proxy.newProxyInstance(DMSImplTest.class.getClassLoader(),
			new Class[] {UserAgentServiceProxy.class}, (p, m, args) -> {
				// A proxy that returns null for a primitive return type throws
				// NullPointerException, so every call that expects a value fails here with the
				// method's name instead.
				if (m.getReturnType() != void.class)
					throw new UnsupportedOperationException(m.getName());
				return null;
			});
		dms = new DMSImpl(session, "alice", "alice");
		// All test files live under this first root folder and stay there between tests, so each
		// test uses its own file or folder names.
		root = new File(dms.getRootFolderNames()[0]);
	}

	@AfterClass
	public static void logOut() throws Exception
	{
		alice.logout();
		alice.remove();
	}

	/**
	 * Passes only on a ModelException with this code. Other exceptions propagate, and the
	 * AssertionError from fail is not caught here.
	 */
	private static void assertFails(int code, Call call) throws Exception
	{
		try {
			call.run();
			fail("expected error " + code);
		}
		catch (ModelException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	/**
	 * Creates missing parent folders and replaces an existing file. UTF-8 on both sides lets read
	 * return exactly what was written.
	 */
	private static File write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static Document document(String name, String path)
	{
		return new Document() {
			public String getName() { return name; }
			public String getPath() { return path; }
		};
	}

	@Test
	public void browsesRootFoldersAndDocuments() throws Exception
	{
		File folder = new File(root, "browse");
		File doc = write(new File(folder, "a.txt"), "a");
		// Checking out "/" lists the root folders: exactly one, the store's root.
		assertArrayEquals(new String[] {root.getPath()}, dms.checkOut("/", false).getNames());
		DMSEntityValue listing = dms.getFolderContents(folder.getPath());
		// Only a.txt is ever written to "browse", so the listing holds that one name; getTypes
		// runs parallel to getNames.
		assertArrayEquals(new String[] {doc.getPath()}, listing.getNames());
		assertArrayEquals(new int[] {EntityTypeEnum.eteFILE.value()}, listing.getTypes());
		// The folder above the root is outside the store and is refused.
		assertFails(18444, () -> dms.getFolderContents(root.getParent()));
	}

	@Test
	public void checksOutChangesAndChecksIn() throws Exception
	{
		File doc = write(new File(root, "order.txt"), "v1");
		// Checking out a document gives the path of a separate copy; edits to the copy reach the
		// stored document only through checkIn.
		File copy = new File(dms.checkOut(doc.getPath(), false).getNames()[0]);
		assertEquals("v1", read(copy));
		write(copy, "v2");
		dms.checkIn(document(copy.getName(), copy.getPath()));
		assertEquals("v2", read(doc));
	}

	@Test
	public void createsANewDocumentReplacedOnlyWithOverride() throws Exception
	{
		File doc = new File(root, "new/memo.txt");
		// A new document is first written under its name into the write folder; checkInNew then
		// stores it at the target path.
		write(new File(dms.getWriteURL(), "memo.txt"), "first");
		dms.checkInNew(document("memo.txt", doc.getPath()), false);
		assertEquals("first", read(doc));
		write(new File(dms.getWriteURL(), "memo.txt"), "second");
		// Storing over an existing document without override fails; with override it replaces the
		// content.
		assertFails(18402, () -> dms.checkInNew(document("memo.txt", doc.getPath()), false));
		dms.checkInNew(document("memo.txt", doc.getPath()), true);
		assertEquals("second", read(doc));
	}

	@Test
	public void listsTheUsersFolders() throws Exception
	{
		File folder = new File(root, "alice");
		folder.mkdirs();
		assertArrayEquals(new String[] {folder.getPath()}, dms.getUserFolderContents("alice").getNames());
		// A user without a folder gets null, not an empty listing.
		assertNull(dms.getUserFolderContents("bob"));
	}

	@Test
	public void attachesAStoredDocumentToANewInstance() throws Exception
	{
		File doc = new File(root, "invoice.txt");
		write(new File(dms.getWriteURL(), "invoice.txt"), "due");
		dms.checkInNew(document("invoice.txt", doc.getPath()), false);
		ProcessInstantiatorImpl starter = new ProcessInstantiatorImpl(publishPlan(), session);
		starter.addAttachment("invoice", doc.getPath());
		ProcessInstance pi = starter.startNewProcess();
		AttachmentRef[] attachments = ((ProcessInstanceImpl) pi).getAttachments();
		assertEquals(1, attachments.length);
		assertEquals(doc.getPath(), attachments[0].getPath());
	}

	/** A published plan Start -> Exit. */
	private static long publishPlan() throws Exception
	{
		// Three ids: two nodes and one arrow, each taken in turn by consume.
		ObjectIDRange ids = alice.getObjectIDRange(DbObjectTypeEnum.ActivityDefinition, 3);
		ActivityDefinitionStruct[] nodes = {new ActivityDefinitionStruct(), new ActivityDefinitionStruct()};
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].activityDefinitionId = ids.consume();
			nodes[i].activityTypeId = i;
			nodes[i].label = i == 0 ? "Start" : "Exit";
		}
		ArrowDefinitionStruct arrow = new ArrowDefinitionStruct();
		arrow.arrowDefinitionId = ids.consume();
		arrow.srcActivityDefinitionId = nodes[0].activityDefinitionId;
		arrow.targetActivityDefinitionId = nodes[1].activityDefinitionId;
		arrow.label = "go";
		ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
		// The time suffix gives each call a different label, also across runs against the same
		// server.
		pds.label = "Invoice" + System.nanoTime();
		pds.title = "Invoice";
		pds.description = "Invoice";
		pds.activityDefinitions = nodes;
		pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow};
		long planId = alice.createProcessDefinition(pds, null);
		// alice creates the plan, but publishing is done through a separate admin session, which
		// is ended before returning.
		UserAgentSR admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
		admin.publishProcessDefinition(planId, null);
		admin.logout();
		admin.remove();
		return planId;
	}
}
