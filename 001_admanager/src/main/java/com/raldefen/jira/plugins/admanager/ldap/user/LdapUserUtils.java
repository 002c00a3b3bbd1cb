/*
 * Reports whether a userAccountControl string has the disabled bit set. A null value counts as not
 * disabled, and non-numeric text throws NumberFormatException.
 */
package com.raldefen.jira.plugins.admanager.ldap.user;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LdapUserUtils {

  public static boolean isUserDisabled(String userAccountControl) {
    return userAccountControl != null &&
      UserAccountControlFlags.doesValueContainFlag(
        userAccountControl, UserAccountControlFlags.ACCOUNT_DISABLED);
  }
}
