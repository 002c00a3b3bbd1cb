/*
 * Declares group operations run against the directory connection described by a Configuration:
 * creating a group, adding or removing a member, and checking whether a group is known. Membership
 * changes take either a Jira user or a user DN, and every change reports an OperationResult.
 */
package com.raldefen.jira.plugins.admanager.connection.group;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.ldap.group.CreateGroupParams;

public interface GroupService {

	OperationResult createGroup(Configuration configuration, String groupName, CreateGroupParams groupData);

	OperationResult addUser(Configuration configuration, ApplicationUser user, String groupName);

	OperationResult addUser(Configuration configuration, String userDn, String groupName);

	OperationResult removeUser(Configuration configuration, ApplicationUser user, String groupName);

	OperationResult removeUser(Configuration configuration, String userDn, String groupName);

	boolean groupExists(Configuration configuration, String groupName);
}
