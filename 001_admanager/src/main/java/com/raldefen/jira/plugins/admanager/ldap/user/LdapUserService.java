/*
 * Contract for user operations in the configured directory: reading a test user's attributes as
 * text, changing one attribute, looking up a user's entry, creating users, building a user DN and
 * counting users.
 */
package com.raldefen.jira.plugins.admanager.ldap.user;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.ldap.user.data.Attribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;

import java.util.List;

public interface LdapUserService {

  String testUser(String testUserDn, Configuration config);

  LdapResult modifyProperty(final String userDN, final Configuration configuration, final Attribute attribute);

  LdapSearchResultEntry searchForEntry(ApplicationUser au, Configuration conf, String userDn, List<String> attributes);

  LdapResult createUser(Configuration configuration, String userDN, CreateUserData userData);

  /**
   * The arguments come in the order name, base DN, naming attribute, which differs from the group
   * DN builder.
   */
  String createUserDN(String userName, String userDnBaseUrl, String userDnAttr);

  long countUsers(Configuration configuration);
}
