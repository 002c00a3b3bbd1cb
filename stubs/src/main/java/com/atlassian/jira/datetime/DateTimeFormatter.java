// Stand-in for Jira's API type com.atlassian.jira.datetime.DateTimeFormatter: only the members the plug-in calls.
package com.atlassian.jira.datetime;

import java.util.Date;

/** Formats dates in Jira's date-time format for a locale and time zone; immutable. */
public interface DateTimeFormatter {

    /** @return a formatter with the logged-in user's locale and time zone */
    DateTimeFormatter forLoggedInUser();

    /** @return a formatter with Jira's default locale */
    DateTimeFormatter withDefaultLocale();

    /** @return a formatter with Jira's default time zone */
    DateTimeFormatter withDefaultZone();

    String format(Date date);
}
