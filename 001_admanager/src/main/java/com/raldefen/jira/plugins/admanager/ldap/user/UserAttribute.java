/*
 * Maps attribute keys to their LDAP names; only userAccountControl exists.
 */
package com.raldefen.jira.plugins.admanager.ldap.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum UserAttribute {
  USER_ACCOUNT_CONTROL("userAccountControl");

  private final String attribute;
}
