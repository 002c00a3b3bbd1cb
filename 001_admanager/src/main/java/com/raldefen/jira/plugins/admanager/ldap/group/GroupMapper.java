/*
 * Turns group-creation input into one FieldsModification. It holds the objectClass attribute with
 * all listed classes, the configured group naming attribute set to the group name, and one
 * single-valued attribute per extra map entry. The two overloads differ only in whether the
 * builder receives a list of values or a single value.
 */
package com.raldefen.jira.plugins.admanager.ldap.group;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.AttributeModification;
import com.raldefen.jira.plugins.admanager.ldap.FieldsModification;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
class GroupMapper {

  static FieldsModification toFieldsModification(
    Configuration configuration, String groupName, CreateGroupParams groupData) {
    return FieldsModification.builder()
      .field(toFieldModification("objectClass", groupData.getGroupObjClasses()))
      .field(toFieldModification(configuration.getGroupAttributeName(), groupName))
      .fields(toFieldModifications(groupData.getGroupAdditionalAttrs()))
      .build();
  }

  private static List<AttributeModification> toFieldModifications(
    Map<String, String> groupAdditionalAttrs) {
    // The map must not be null, and entries are added in the map's iteration order.
    return groupAdditionalAttrs.entrySet().stream()
      .map(entry -> toFieldModification(entry.getKey(), entry.getValue()))
      .collect(Collectors.toList());
  }

  private static AttributeModification toFieldModification(String field, List<String> values) {
    return AttributeModification.builder().field(field).values(values).build();
  }

  private static AttributeModification toFieldModification(String field, String value) {
    return AttributeModification.builder().field(field).value(value).build();
  }
}
