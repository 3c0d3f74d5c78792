package com.belnonex.iflow.serveree.impl.serverimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The document store's file handles, locks and deletion through the user agent bean. */
public class UserAgentImplDmsTest
{
	/**
	 * Two sessions, so one can hold a lock that the other runs into.
	 */
	private static UserAgentSR alice;
	private static UserAgentSR bob;

	interface Call { void run() throws Exception; }

	@BeforeClass
	public static void logIn() throws Exception
	{
		TestServer.boot();
		alice = TestServer.login("alice");
		bob = TestServer.login("bob");
	}

	@AfterClass
	public static void logOut() throws Exception
	{
		UserAgentSR[] uas = {alice, bob};
		for (int i = 0; i < uas.length; i++) {
			uas[i].logout();
			uas[i].remove();
		}
	}

	private static void assertFails(int code, Call call) throws Exception
	{
		try {
			call.run();
			fail("expected error " + code);
		}
		catch (ServerOperationFailed sof) {
			assertEquals(code, sof.getErrorCode());
		}
	}

	/** A new document of the given content in the store's first root. */
	private static String document(String content) throws Exception
	{
		// The name is made unique with nanoTime; the file is written straight into the first root
		// that the server returns.
		File doc = new File(alice.dmsGetRootDirectories()[0], "doc" + System.nanoTime() + ".txt");
		Files.write(doc.toPath(), content.getBytes("UTF-8"));
		return doc.getPath();
	}

	@Test
	public void writesByHandleUnderALockReleasedOnClose() throws Exception
	{
		String doc = document("old");
		// sizeInK and overwrite are not the DMS's lock flag and check-out flag
		int id = alice.dmsOpenForWritting(doc, 0, true);
		alice.dmsWriteToFile(id, "new".getBytes("UTF-8"), 0);
		// While alice's write handle is open, bob's open for writing fails with 14602.
		assertFails(14602, () -> bob.dmsOpenForWritting(doc, 0, false));
		// Closing alice's handle releases the lock, so bob can open the file and read what alice
		// wrote.
		alice.dmsCloseFile(id, true, false);
		int rd = bob.dmsOpenForReading(doc, 1);
		assertEquals("new", new String(bob.dmsReadFile(rd), "UTF-8"));
		bob.dmsCloseFile(rd, false, false);
	}

	@Test
	public void deletesADocumentNobodyElseHoldsLocked() throws Exception
	{
		String doc = document("text");
		bob.dmsLock(doc);
		// bob's lock makes alice's delete fail with 10024; once bob unlocks, the delete succeeds
		// and removes the file.
		assertFails(10024, () -> alice.dmsDeleteFile(doc));
		bob.dmsUnLock(doc);
		alice.dmsDeleteFile(doc);
		assertFalse(new File(doc).exists());
	}
}
