/*
 * Stores one custom-field-to-LDAP-field mapping and converts it to and from "id;field" text.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity;

import lombok.Data;

@Data
public class AttributeEntity {

  protected final String customFieldId;
  protected final String ldapField;

  @Override
  public String toString() {
    return customFieldId + ";" + ldapField;
  }

  public static AttributeEntity fromString(String attrString) {
    String[] parts = attrString.split(";");
    // Input without exactly one separator, such as "a;b;c" or "a;", gives null rather than an
    // entity.
    if (parts.length != 2) {
      return null;
    }
    return new AttributeEntity(parts[0], parts[1]);
  }
}
