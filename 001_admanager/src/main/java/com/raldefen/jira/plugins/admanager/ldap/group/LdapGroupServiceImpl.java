/*
 * Implements group operations by turning each call into one request on LdapConnectionService,
 * using attribute names and filters taken from the Configuration. Creation maps the params through
 * GroupMapper. Adding and removing members both go through modifyGroupMembers, which edits only
 * the configured member attribute.
 */
package com.raldefen.jira.plugins.admanager.ldap.group;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.AttributeModification;
import com.raldefen.jira.plugins.admanager.ldap.FieldsModification;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LdapGroupServiceImpl implements LdapGroupService {

  private static final AdLogger log = AdLoggerFactory.getLogger(LdapGroupServiceImpl.class);

  private final LdapConnectionService ldapConnectionService;

  @Override
  public LdapResult createGroup(
      Configuration configuration, String groupName, String groupDn, CreateGroupParams groupData) {
    FieldsModification fields = GroupMapper.toFieldsModification(configuration, groupName, groupData);
    // The group DN is used exactly as passed in; createGroupDN can build it.
    return ldapConnectionService.createEntry(configuration, groupDn, fields.getFields());
  }

  @Override
  public String createGroupDN(String dnAttribute, String groupName, String baseDn) {
    // RDN escapes special characters in the name, while baseDn is appended as given. For example,
    // cn, "Dev, Ops" and ou=Groups,dc=ex give cn=Dev\, Ops,ou=Groups,dc=ex.
    return String.format("%s,%s", new RDN(dnAttribute, groupName), baseDn);
  }

  @Override
  public long countGroups(Configuration configuration) {
    log.debug("Counting LDAP groups.");
    return this.ldapConnectionService.count(configuration, configuration.getGroupFilter());
  }

  @Override
  public LdapResult addUserToGroup(Configuration configuration, String groupDn, String userDn) {
    return modifyGroupMembers(configuration, groupDn, userDn, ModificationType.ADD);
  }

  @Override
  public LdapResult removeUserFromGroup(Configuration configuration, String groupDn, String userDn) {
    return modifyGroupMembers(configuration, groupDn, userDn, ModificationType.DELETE);
  }

  @Override
  public boolean isInGroup(Configuration configuration, String groupDn, String userDn) {
    // Reads only the member attribute of the group entry, searched with the group filter.
    // Membership is an exact, case-sensitive string match of userDn against each value, so DNs
    // that are equal but spelled differently compare as different. A missing attribute yields
    // false.
    return ldapConnectionService.searchForEntry(configuration, groupDn, configuration.getGroupFilter(),
        Collections.singletonList(configuration.getGroupMemberAttributeName()))
        .findAttribute(configuration.getGroupMemberAttributeName())
        .map(LdapAttribute::getValues)
        .map(values -> values.stream().anyMatch(userDn::equals))
        .orElse(false);
  }

  private LdapResult modifyGroupMembers(Configuration configuration, String groupDn, String userDn, ModificationType modificationType) {
    // The modification carries a single value, either ADD or DELETE, so the group's other members
    // are left untouched.
    AttributeModification modification = AttributeModification.builder()
        .field(configuration.getGroupMemberAttributeName())
        .modificationType(modificationType)
        .value(userDn)
        .build();

    return ldapConnectionService.modifyAttributes(configuration, groupDn, modification);
  }
}
