package com.belnonex.iflow.diradapter.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;

import java.util.Hashtable;

/**
 * The directory of users, groups, roles and user profiles, as the server reads it. The class is
 * named by the setting DirectoryImplClass.
 */
public interface DirSession
{
	/** The users of a group or role, groups expanded to their users; null if there is none. */
	String[] getUserList(String group) throws ServerOperationFailed;

	/** The users of a role for one process instance; none if there is no such role. */
	String[] getUserList(String role, long processInstanceId) throws ServerOperationFailed;

	/** The names of all groups. */
	String[] getGroups() throws ServerOperationFailed;

	/** The users allowed as assignees: lower-case user name -> the user's directory entry; null = all. */
	Hashtable getAllowedUsersList() throws ServerOperationFailed;

	/**
	 * An empty array when the user has no profile attributes.
	 */
	AttributeData[] getUserProfile(String key) throws ServerOperationFailed;

	/**
	 * Refused when the user already has a profile.
	 */
	void createUserProfile(String key, AttributeData[] attributeList) throws ServerOperationFailed;

	/**
	 * Only the listed attributes change; the others are kept.
	 */
	void updateUserProfile(String key, AttributeData[] attributeList) throws ServerOperationFailed;

	/**
	 * Removes the profile only; the user entry stays.
	 */
	void deleteUserProfile(String key) throws ServerOperationFailed;

	/** The folders of the document store that belong to the user. */
	String[] getUserDirectories(String key) throws ServerOperationFailed;

	/** Drops the cached groups, so the next call reads the directory again. */
	void resetGroupsList() throws ServerOperationFailed;
}
