package com.belnonex.iflow.diradapter.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belnonex.iflow.apps.server.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The directory file of the test server. */
public class FileDirectoryTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		// FileDirectory reads the directory file of the booted test server, so the server must be
		// up first.
		TestServer.boot();
	}

	@Test
	public void roleMembersExpandGroups() throws Exception
	{
		FileDirectory dir = new FileDirectory();
		// Group members are expanded and returned in this order.
		assertArrayEquals(new String[] {"alice", "bob", "dave"}, dir.getUserList("Buyers"));
		// Dave is a role member but not an allowed user. The allowed map maps each name to itself.
		assertFalse(dir.getAllowedUsersList().containsKey("dave"));
		assertEquals("carol", dir.getAllowedUsersList().get("carol"));
	}

	@Test
	public void unknownRoleHasNoMembers() throws Exception
	{
		FileDirectory dir = new FileDirectory();
		// The one-argument form gives null for an unknown role, and the two-argument form gives an
		// empty array.
		assertNull(dir.getUserList("Nobody"));
		assertEquals(0, dir.getUserList("Nobody", 1).length);
	}
}
