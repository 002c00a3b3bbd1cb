/*
 * Builds the attribute changes sent to the directory for user creation and for single-attribute
 * edits. A new user gets every extra attribute, the user-name and password attributes, the
 * configured login field set to the user-name value, and the object classes. It also gets
 * userAccountControl, but only when activation is requested.
 */
package com.raldefen.jira.plugins.admanager.ldap.user;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.AttributeModification;
import com.raldefen.jira.plugins.admanager.ldap.FieldsModification;
import com.raldefen.jira.plugins.admanager.ldap.user.data.Attribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Mapper {

  static FieldsModification toFieldsModification(
    Configuration configuration, CreateUserData userData) {
    return FieldsModification.builder()
        .fields(toFieldsModifications(userData))
        .field(toFieldModification(userData.getUserName()))
        .field(toFieldModification(userData.getPassword()))
        .field(toFieldModification(configuration.getUserLoginField(), userData.getUserNameValue()))
        .field(toFieldModification("objectClass", userData.getClassList()))
        .field(userData.isActivate() ? userAccountControlFlag() : null)
        .build();
  }

  private static List<AttributeModification> toFieldsModifications(
    CreateUserData userData) {
    // The attribute list must not be null, and its order is kept.
    return userData.getAttributes().stream()
      .map(Mapper::toFieldModification)
      .collect(Collectors.toList());
  }

  private static AttributeModification userAccountControlFlag() {
    return toFieldModification(
      UserAttribute.USER_ACCOUNT_CONTROL.getAttribute(),
      UserAccountControlFlags.NORMAL_ACCOUNT.getDecimalFlagValue());
  }

  private static AttributeModification toFieldModification(String field, List<String> values) {
    return AttributeModification.builder().field(field).values(values).build();
  }

  /**
   * This method is public because single-attribute edits in LdapUserServiceImpl reuse it. Both the
   * string value and the byte value are set on the modification.
   */
  public static AttributeModification toFieldModification(Attribute attribute) {
    return AttributeModification.builder()
      .field(attribute.getName())
      .value(attribute.getValue())
      .valueBytes(attribute.getBytes())
      .build();
  }

  private static AttributeModification toFieldModification(String field, String value) {
    return AttributeModification.builder().field(field).value(value).build();
  }
}
