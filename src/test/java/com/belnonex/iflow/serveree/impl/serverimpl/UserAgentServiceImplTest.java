package com.belnonex.iflow.serveree.impl.serverimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.UserAgentInfo;
import com.belnonex.iflow.serveree.intf.UserAgentSR;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signing in through the user agent service bean. */
public class UserAgentServiceImplTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		// The test server is booted once for the class.
		TestServer.boot();
	}

	@Test
	public void userAndAdminLogIn() throws Exception
	{
		UserAgentSR user = TestServer.login("alice");
		long clientId = user.getClientId();
		assertFalse(user.isAdmin());
		// ActiveUsers accepts "user,clientId" while that session is live.
		assertTrue(ActiveUsers.authenticate("alice," + clientId));

		UserAgentSR admin = TestServer.userAgentService().adminLogin("Version=1,Build=1,admin", "admin");
		assertTrue(admin.isAdmin());
		boolean listed = false;
		// The admin sees every session; alice's must be among them with her client id.
		UserAgentInfo[] agents = admin.getAllUserAgents(null);
		for (int i = 0; i < agents.length; i++)
			listed |= agents[i].clientId == clientId && agents[i].userName.equals("alice");
		assertTrue(listed);

		user.logout();
		user.remove();
		// After logout and remove, the same string no longer authenticates.
		assertFalse(ActiveUsers.authenticate("alice," + clientId));
		admin.logout();
		admin.remove();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		try {
			// alice with bob's password is refused with 10157.
			TestServer.userAgentService().login("Version=1,Build=1,alice", "bob");
			fail();
		}
		catch (ServerOperationFailed sof) {
			assertEquals(10157, sof.getErrorCode());
		}
	}

	@Test
	public void adminLoginNeedsTheAdminRole() throws Exception
	{
		try {
			// alice is refused an admin login with 10111, even with her own password.
			TestServer.userAgentService().adminLogin("Version=1,Build=1,alice", "alice");
			fail();
		}
		catch (ServerOperationFailed sof) {
			assertEquals(10111, sof.getErrorCode());
		}
	}
}
