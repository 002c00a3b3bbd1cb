/*
 * Recognises two LDAP time encodings, an 18-digit tick count and a GeneralizedTime string, and
 * converts either one to an ISO-8601 UTC instant string. isDateTime tests a value first.
 * convertLdapDateTime tries the tick form and sends any other input to the GeneralizedTime parser.
 */
package com.raldefen.jira.plugins.admanager.ldap.format;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.GeneralizedTime;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LdapDateTime {

  private static final AdLogger log = AdLoggerFactory.getLogger(LdapDateTime.class);

  private static final String DATE_TIME = "\\d{14}";
  private static final String FRACTION = "(\\.\\d{1,3})?";
  private static final String ZONE = "(Z|([+-]\\d{4}))";
  /**
   * Fourteen digits, an optional fraction of one to three digits, then Z or a four-digit offset. A
   * match is therefore 15 to 23 characters long, which are the bounds isGeneralizedTime checks
   * first.
   */
  private static final Pattern GENERALIZED_TIME_PATTERN =
    Pattern.compile(DATE_TIME + FRACTION + ZONE);

  public static boolean isDateTime(String date) {
    return isEpoch(date) || isGeneralizedTime(date);
  }

  private static boolean isEpoch(String date) {
    return date.length() == 18 && StringUtils.isNumeric(date);
  }

  private static boolean isGeneralizedTime(String date) {
    return date.length() >= 15 && date.length() < 24 && GENERALIZED_TIME_PATTERN.matcher(date)
      .matches();
  }

  public static String convertLdapDateTime(String date) {
    return isEpoch(date) ? ldapTimestampConverter(date) : ldapGeneralizedTimeConverter(date);
  }

  private static String ldapTimestampConverter(String dateTime) {
    long ldapTime = Long.parseLong(dateTime);
    // Ticks become whole seconds and the remainder is dropped. For example, 130000000000000000
    // gives 13000000000, which minus the offset leaves 1355526400 epoch seconds.
    Instant date = Instant.ofEpochSecond(ldapTime / 10_000_000 -
      //Jan 1, 1601 UTC (1601-01-01T00:00:00Z)
      11644473600L);
    return date.toString();
  }

  private static String ldapGeneralizedTimeConverter(String dateTime) {
    try {
      Date date = GeneralizedTime.getDate(dateTime);
      return date.toInstant().toString();
    } catch (ParseException e) {
      // Input that cannot be parsed is logged and returned unchanged.
      log.error("Could not parse GeneralizedTime for {}", dateTime);
      return dateTime;
    }
  }
}
