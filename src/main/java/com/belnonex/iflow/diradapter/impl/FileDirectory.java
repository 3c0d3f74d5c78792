package com.belnonex.iflow.diradapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.ddframework.intf.DdFramework;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Directory and sign-in over the plain file &lt;ServerRoot&gt;/directory.properties:
 * <pre>
 * user.&lt;name&gt;=&lt;password&gt;
 * group.&lt;name&gt;=&lt;user or group&gt;,...
 * role.&lt;name&gt;=&lt;user or group&gt;,...
 * profile.&lt;user&gt;.&lt;attribute&gt;=&lt;value&gt;
 * </pre>
 * The file is read once and kept until resetUsersList or resetGroupsList; profile changes are
 * written back to it.
 */
public class FileDirectory implements DirSession, DdFramework
{
	public static final String FILE_NAME = "directory.properties";

	/**
	 * Shared by every instance and null until first read. It is never changed in place; save swaps
	 * in a new copy, so a caller still holding the old one keeps a stable view.
	 */
	private static Properties directory = null;
	private static DebugLog dLog = new DebugLog("FileDirectory:");

	/**
	 * Synchronized so two first callers cannot both load the file. A failed read leaves the cache
	 * null, so the next call tries again (10123).
	 */
	private static synchronized Properties getDirectory() throws ServerOperationFailed
	{
		if (directory == null) {
			File file = new File(SystemEnvironment.vServerRoot, FILE_NAME);
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
			catch (Exception e) {
				ServerOperationFailed sof = new ServerOperationFailed(10123, e);
				dLog.prn(0, "getDirectory(" + file + "): " + sof);
				throw sof;
			}
			directory = props;
		}
		return directory;
	}

	/**
	 * Nothing is lost by dropping the cache, because save writes the file before it swaps in the
	 * new copy.
	 */
	private static synchronized void reset()
	{
		directory = null;
	}

	/** A user who is not in the directory is refused with 10233. */
	public boolean authenticate(String userName, String password) throws ServerOperationFailed
	{
		// userDirectory has already refused a user without an entry, so stored is not null here. A
		// null password gives false.
		String stored = userDirectory("authenticate", userName).getProperty("user." + userName);
		return stored.equals(password);
	}

	/**
	 * The id is not looked at; the whole file is read again.
	 */
	public void resetUsersList(long id) throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("resetUsersList(" + id + ")");
		reset();
	}

	public void resetGroupsList() throws ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("resetGroupsList()");
		reset();
	}

	public String[] getUserList(String group) throws ServerOperationFailed
	{
		// A group takes precedence over a role of the same name.
		Properties dir = getDirectory();
		String members = dir.getProperty("group." + group);
		if (members == null)
			members = dir.getProperty("role." + group);
		if (members == null)
			return null;
		Vector users = new Vector();
		Vector seen = new Vector();
		// Seeding seen with the start name stops a cycle that leads back to it.
		seen.addElement(group);
		addMembers(dir, members, users, seen);
		String[] result = new String[users.size()];
		users.copyInto(result);
		return result;
	}

	/** Adds the users of a comma list; a member that names a group adds that group's users. */
	private void addMembers(Properties dir, String members, Vector users, Vector seen)
	{
		StringTokenizer st = new StringTokenizer(members, ",");
		while (st.hasMoreTokens()) {
			String member = st.nextToken().trim();
			// This skips empty tokens such as in "a,,b", and groups already expanded. With
			// group.a=b,c and group.b=c,d, a gives c and d, with c only once. Nested names are
			// looked up only as groups, so a role inside a list counts as a user.
			if (member.length() == 0 || seen.contains(member))
				continue;
			String groupMembers = dir.getProperty("group." + member);
			if (groupMembers != null) {
				seen.addElement(member);
				addMembers(dir, groupMembers, users, seen);
			}
			else if (!users.contains(member)) {
				users.addElement(member);
			}
		}
	}

	/**
	 * Roles are the same for every process instance in this directory. A role that is not in the
	 * directory has no members (an activity then falls back to the process owners).
	 */
	public String[] getUserList(String role, long processInstanceId) throws ServerOperationFailed
	{
		String[] users = getUserList(role);
		// An empty array instead of null, so callers can loop without a check.
		return users == null ? new String[0] : users;
	}

	public String[] getGroups() throws ServerOperationFailed
	{
		// The TreeSet gives the names sorted and once each.
		TreeSet names = new TreeSet();
		for (Enumeration e = getDirectory().propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("group."))
				names.add(key.substring("group.".length()));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/** Every user of the file, under its lower-case name. */
	public Hashtable getAllowedUsersList() throws ServerOperationFailed
	{
		Hashtable users = new Hashtable();
		for (Enumeration e = getDirectory().propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("user.")) {
				String name = key.substring("user.".length());
				// Names that differ only in case share one key, and only one of them is kept.
				users.put(name.toLowerCase(), name);
			}
		}
		return users;
	}

	public AttributeData[] getUserProfile(String key) throws ServerOperationFailed
	{
		String prefix = "profile." + key + ".";
		Properties dir = getDirectory();
		Vector attributes = new Vector();
		for (Enumeration e = dir.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// The prefix profile.ann. also matches profile.ann.lee.email, which belongs to a user
			// ann.lee. This skips it.
			if (name.startsWith(prefix) && !belongsToLongerUser(dir, key, name.substring(prefix.length()))) {
				AttributeData ad = new AttributeData();
				ad.name = name.substring(prefix.length());
				ad.value = dir.getProperty(name);
				attributes.addElement(ad);
			}
		}
		AttributeData[] result = new AttributeData[attributes.size()];
		attributes.copyInto(result);
		return result;
	}

	/**
	 * Gives a user of the directory a profile; a user who has one already is refused (10034).
	 * Writing a profile rewrites the file, which then keeps no comments and no order.
	 */
	public void createUserProfile(String key, AttributeData[] attributeList) throws ServerOperationFailed
	{
		// The class lock makes the check and the write one step. save and getDirectory take the
		// same monitor, and it is reentrant.
		synchronized (FileDirectory.class) {
			Properties dir = userDirectory("createUserProfile", key);
			// Only a profile with at least one attribute blocks a create.
			if (getUserProfile(key).length > 0)
				throw fail("createUserProfile", 10034, key);
			// setAttributes returns a copy, so a failed save leaves the cached directory
			// unchanged.
			save(setAttributes(dir, key, attributeList));
		}
	}

	/** Sets the listed attributes of the user's profile; an attribute without value is removed. */
	public void updateUserProfile(String key, AttributeData[] attributeList) throws ServerOperationFailed
	{
		synchronized (FileDirectory.class) {
			save(setAttributes(userDirectory("updateUserProfile", key), key, attributeList));
		}
	}

	/** Removes the user's profile attributes; the user stays in the directory and can sign in. */
	public void deleteUserProfile(String key) throws ServerOperationFailed
	{
		synchronized (FileDirectory.class) {
			// The copy keeps the cache unchanged until the file is written. getUserProfile still
			// reads the cache.
			Properties dir = (Properties) userDirectory("deleteUserProfile", key).clone();
			AttributeData[] profile = getUserProfile(key);
			for (int i = 0; i < profile.length; i++)
				dir.remove("profile." + key + "." + profile[i].name);
			save(dir);
		}
	}

	/**
	 * The document store folders of the user: the folder named after the user below each folder
	 * of DMSRoot, where it exists.
	 */
	public String[] getUserDirectories(String key) throws ServerOperationFailed
	{
		// Called only for the 10233 check; the result is not used.
		userDirectory("getUserDirectories", key);
		Vector dirs = new Vector();
		// DMSRoot is a comma list. The entries are trimmed, missing folders are skipped, and the
		// result follows the list order.
		StringTokenizer st = new StringTokenizer(SystemEnvironment.vDMSRoot, ",");
		while (st.hasMoreTokens()) {
			File dir = new File(st.nextToken().trim(), key);
			if (dir.isDirectory())
				dirs.addElement(dir.getPath());
		}
		String[] result = new String[dirs.size()];
		dirs.copyInto(result);
		return result;
	}

	/** The directory, which must hold the user (10233). */
	private static Properties userDirectory(String method, String key) throws ServerOperationFailed
	{
		Properties dir = getDirectory();
		// A null key is refused before it could be looked up as "user.null".
		if (key == null || dir.getProperty("user." + key) == null)
			throw fail(method, 10233, key);
		return dir;
	}

	/** Whether the rest of a profile key names a longer user (key plus dot and suffix) and its attribute. */
	private static boolean belongsToLongerUser(Properties dir, String key, String rest)
	{
		// With key ann and rest lee.email, i = 3 checks user.ann.lee. A rest starting with a dot
		// ends the loop at once.
		for (int i = rest.indexOf('.'); i > 0; i = rest.indexOf('.', i + 1))
			if (dir.getProperty("user." + key + "." + rest.substring(0, i)) != null)
				return true;
		return false;
	}

	/** A copy of the directory with the attributes set in the user's profile. */
	private static Properties setAttributes(Properties dir, String key, AttributeData[] attributeList)
	{
		Properties copy = (Properties) dir.clone();
		// A null list changes nothing.
		for (int i = 0; attributeList != null && i < attributeList.length; i++) {
			String name = "profile." + key + "." + attributeList[i].name;
			if (attributeList[i].value == null)
				copy.remove(name);
			else
				copy.setProperty(name, attributeList[i].value);
		}
		return copy;
	}

	/** Writes the changed directory to the file, then keeps it as the directory. */
	private static synchronized void save(Properties props) throws ServerOperationFailed
	{
		// The cache is replaced only after the file was written. On failure (14606) the cache
		// keeps the old copy.
		File file = new File(SystemEnvironment.vServerRoot, FILE_NAME);
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(14606, e);
			dLog.prn(0, "save(" + file + "): " + sof);
			throw sof;
		}
		directory = props;
	}

	/**
	 * Returns instead of throwing, so callers write throw fail(...) and the compiler sees the
	 * throw.
	 */
	private static ServerOperationFailed fail(String method, int code, String key)
	{
		ServerOperationFailed sof = new ServerOperationFailed(code);
		dLog.prn(0, method + "(" + key + "): " + sof);
		return sof;
	}
}
