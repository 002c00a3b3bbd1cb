/*
 * Names the userAccountControl bits as int masks and offers helpers that test, set or clear one
 * bit in a decimal string value. Values are parsed and rendered in decimal, even though the masks
 * are written in hex.
 */
package com.raldefen.jira.plugins.admanager.ldap.user;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public enum UserAccountControlFlags {
  SCRIPT(0x0001),
  ACCOUNT_DISABLED(0x0002),
  HOME_DIRECTORY_REQUIRED(0x0008),
  ACCOUNT_LOCKED_OUT(0x0010),
  PASSWORD_NOT_REQUIRED(0x0020),
  PASSWORD_CANNOT_CHANGE(0x0040),
  ENCRYPTED_TEXT_PASSWORD_ALLOWED(0x0080),
  TEMP_DUPLICATE_ACCOUNT(0x0100),
  NORMAL_ACCOUNT(0x0200),
  INTER_DOMAIN_TRUST_ACCOUNT(0x0800),
  WORKSTATION_TRUST_ACCOUNT(0x1000),
  SERVER_TRUST_ACCOUNT(0x2000),
  PASSWORD_DOES_NOT_EXPIRE(0x10000),
  MNS_LOGON_ACCOUNT(0x20000),
  SMART_CARD_REQUIRED(0x40000),
  TRUSTED_FOR_DELEGATION(0x80000),
  ACCOUNT_NOT_DELEGATED(0x100000),
  USE_DES_KEY_ONLY(0x200000),
  DONT_REQUIRE_PREAUTH(0x400000),
  PASSWORD_EXPIRED(0x800000),
  TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION(0x1000000),
  NO_AUTH_DATA_REQUIRED(0x2000000),
  ;

  final int userAccountControlCodeHex;

  public String getDecimalFlagValue() {
    return Integer.toString(this.userAccountControlCodeHex);
  }

  public static boolean doesValueContainFlag(String value, UserAccountControlFlags flag) {
    // Every bit of the mask must be present. For example, 514 & 2 = 2, so 514 contains
    // ACCOUNT_DISABLED.
    int bitwiseValue = Integer.parseInt(value) & flag.userAccountControlCodeHex;
    return bitwiseValue == flag.userAccountControlCodeHex;
  }

  public static String setFlag(String value, UserAccountControlFlags flag) {
    // Non-numeric text, including null or empty, yields null. For example, setting
    // ACCOUNT_DISABLED on 512 gives 514.
    return StringUtils.isNumeric(value)
      ? Integer.toString(Integer.parseInt(value) | flag.userAccountControlCodeHex)
      : null;
  }

  public static String unsetFlag(String value, UserAccountControlFlags flag) {
    // Clearing works the same way: 514 without ACCOUNT_DISABLED gives 512.
    return StringUtils.isNumeric(value)
      ? Integer.toString(Integer.parseInt(value) & ~flag.userAccountControlCodeHex)
      : null;
  }
}
