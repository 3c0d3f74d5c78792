package com.belnonex.iflow.serveree.impl.serverimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.impl.FileDirectory;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in and the directory of the test server through the user agent bean. */
public class UserAgentImplDirectoryTest
{
	/**
	 * One session for the whole class, opened in logIn and closed in logOut.
	 */
	private static UserAgentSR alice;

	interface Call { void run() throws Exception; }

	@BeforeClass
	public static void logIn() throws Exception
	{
		TestServer.boot();
		alice = TestServer.login("alice");
	}

	@AfterClass
	public static void logOut() throws Exception
	{
		signOut(alice);
	}

	private static void signOut(UserAgentSR ua) throws Exception
	{
		ua.logout();
		ua.remove();
	}

	/**
	 * The code is read from ServerOperationFailed itself, not from its cause.
	 */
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

	private static File directoryFile()
	{
		// The tests read and write the directory's file in the server root directly.
		return new File(SystemEnvironment.vServerRoot, FileDirectory.FILE_NAME);
	}

	private static AttributeData attribute(String name, String value)
	{
		AttributeData ad = new AttributeData();
		ad.name = name;
		ad.value = value;
		return ad;
	}

	@Test
	public void unknownUserIsRefused() throws Exception
	{
		// A user who is not in the directory is refused with 10233.
		assertFails(10233, () -> TestServer.login("nobody"));
	}

	@Test
	public void listsRoleMembersAndGroups() throws Exception
	{
		// assertArrayEquals compares order too, so the members and the groups must come back in
		// this order.
		assertArrayEquals(new String[] {"alice", "bob", "dave"}, alice.dirGetUserList("Buyers"));
		assertArrayEquals(new String[] {"Approvers", "Clerks"}, alice.dirGetGroups());
	}

	@Test
	public void adminCallsNeedAnAdminSessionWhichResetsTheUsers() throws Exception
	{
		// alice's session is not an admin session, so the reset is refused with 10111.
		assertFails(10111, () -> alice.resetUsersList());
		// Append mode keeps the users already there; the leading newline puts the entry on a line
		// of its own.
		try (Writer w = new FileWriter(directoryFile(), true)) {
			w.write("\nuser.erin=erin\n");
		}
		// The server does not see erin yet, because the user list has not been reset.
		assertFails(10233, () -> TestServer.login("erin"));
		UserAgentSR admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
		// After the reset by the admin, erin's login succeeds.
		admin.resetUsersList();
		signOut(TestServer.login("erin"));
		signOut(admin);
	}

	@Test
	public void createsReadsUpdatesAndDeletesAProfile() throws Exception
	{
		alice.dirCreateUserProfile("carol", new AttributeData[] {attribute("mail", "c@x"), attribute("tel", "1")});
		// A null value removes tel, which leaves a single attribute.
		alice.dirUpdateUserProfile("carol", new AttributeData[] {attribute("mail", "carol@x"), attribute("tel", null)});
		AttributeData[] profile = alice.dirGetUserProfile("carol");
		assertEquals(1, profile.length);
		assertEquals("mail=carol@x", profile[0].name + "=" + profile[0].value);
		// The update is written to the file under the key profile.<user>.<attribute>.
		assertTrue(new String(Files.readAllBytes(directoryFile().toPath()), "ISO-8859-1")
			.contains("profile.carol.mail=carol@x"));
		// Creating a profile that already exists fails with 14306.
		assertFails(14306, () -> alice.dirCreateUserProfile("carol", new AttributeData[0]));
		alice.dirDeleteUserProfile("carol");
		assertEquals(0, alice.dirGetUserProfile("carol").length);
		// After carol's profile is deleted, carol can still log in.
		signOut(TestServer.login("carol"));
	}

	@Test
	public void profilesBelongToUsersOfTheDirectory() throws Exception
	{
		// Updating dave's profile fails with 14305.
		assertFails(14305, () -> alice.dirUpdateUserProfile("dave", new AttributeData[0]));
	}
}
