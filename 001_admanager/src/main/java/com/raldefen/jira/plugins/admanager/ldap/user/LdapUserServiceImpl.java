/*
 * Implements user operations by building filters, DNs and attribute changes and passing them to
 * LdapConnectionService with the given Configuration. Creation goes through Mapper, and
 * single-attribute edits use Mapper.toFieldModification. Lookups filter on the configured login
 * field, matched against the Jira user's name.
 */
package com.raldefen.jira.plugins.admanager.ldap.user;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.AttributeModification;
import com.raldefen.jira.plugins.admanager.ldap.FieldsModification;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.ldap.user.data.Attribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.RDN;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LdapUserServiceImpl implements LdapUserService {

  private static final AdLogger log = AdLoggerFactory.getLogger(LdapUserServiceImpl.class);

  private final LdapConnectionService ldapConnectionService;

  @Override
  public String testUser(String testUserDn, Configuration config) {
    try {
      return this.ldapConnectionService.getAllAttributesString(config, testUserDn);
    } catch (LdapException e) {
      log.error("User test failed:", e);
      return e.getMessage();
    }
  }

  @Override
  public LdapResult modifyProperty(final String userDn, final Configuration configuration, final Attribute attribute) {
    log.debug("Ldap attribute modify: started for ldap field: " + attribute.getName() + " and userDN: " + userDn);
    // The modification carries both the attribute's text value and its bytes.
    AttributeModification modification = Mapper.toFieldModification(attribute);
    LdapResult result = ldapConnectionService.modifyAttributes(configuration, userDn, modification);
    log.debug("Ldap attribute modify: successfully finished.");
    return result;
  }

  @Override
  public LdapSearchResultEntry searchForEntry(ApplicationUser au, Configuration conf, String userDn, List<String> attributes) {
    // Uses userDn as the search base and narrows it with the login-field filter built from the
    // Jira user's name.
    String filter = createFilter(au, conf);
    return ldapConnectionService.searchForEntry(conf, userDn, filter, attributes);
  }

  @Override
  public LdapResult createUser(Configuration configuration, String userDN, CreateUserData userData) {
    FieldsModification fields = Mapper.toFieldsModification(configuration, userData);
    return ldapConnectionService.createEntry(configuration, userDN, fields.getFields());
  }

  @Override
  public String createUserDN(String userName, String userDnBaseUrl, String userDnAttr) {
    // Builds the DN the same way as for groups: the name is escaped inside the RDN and the base is
    // appended unchanged.
    return String.format("%s,%s", new RDN(userDnAttr, userName), userDnBaseUrl);
  }

  @Override
  public long countUsers(Configuration configuration) {
    log.debug("Counting LDAP users.");
    // Counts entries that match the configured user filter, not the login-field filter.
    return this.ldapConnectionService.count(configuration, configuration.getUserFilter());
  }

  // the user name is escaped so that filter metacharacters match literally
  private String createFilter(ApplicationUser user, Configuration configuration) {
    // The attribute name from configuration is inserted as is. For example, sAMAccountName with
    // user a*b gives (sAMAccountName=a\2ab).
    return String.format("(%s=%s)", configuration.getUserLoginField(), Filter.encodeValue(user.getName()));
  }
}
