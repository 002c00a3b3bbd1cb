// Stand-in for Jira's API type com.atlassian.jira.datetime.DateTimeFormatterFactory: only the members the plug-in calls.
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {

    /** @return a formatter for Jira's default locale and time zone */
    DateTimeFormatter formatter();
}
