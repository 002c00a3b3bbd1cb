/*
 * Contract for group operations against the directory described by a Configuration: creating a
 * group entry, counting groups by the configured filter, building a group DN, and adding, removing
 * or checking a user's membership by DN.
 */
package com.raldefen.jira.plugins.admanager.ldap.group;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;

public interface LdapGroupService {

  LdapResult createGroup(
      Configuration configuration, String groupName, String groupDn, CreateGroupParams groupData);

  long countGroups(Configuration configuration);

  String createGroupDN(String dnAttribute, String groupName, String baseDn);

  LdapResult addUserToGroup(Configuration configuration, String groupDn, String userDn);

  LdapResult removeUserFromGroup(Configuration configuration, String groupDn, String userDn);

  boolean isInGroup(Configuration configuration, String groupDn, String userDn);
}
