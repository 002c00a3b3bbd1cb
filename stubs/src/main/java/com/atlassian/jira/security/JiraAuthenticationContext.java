// Stand-in for Jira's API type com.atlassian.jira.security.JiraAuthenticationContext: only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/** The user the current thread acts for. */
public interface JiraAuthenticationContext {

    /** @return the user of the current thread, or {@code null} if anonymous */
    ApplicationUser getLoggedInUser();

    boolean isLoggedInUser();

    /** Sets the user of the current thread ({@code null}: anonymous). */
    void setLoggedInUser(ApplicationUser user);

    /** @return the locale of the current user (the default locale if anonymous) */
    Locale getLocale();
}
