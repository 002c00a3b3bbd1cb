// Stand-in for Jira's API type com.atlassian.jira.web.HttpServletVariables: only the members the plug-in calls.
package com.atlassian.jira.web;

import jakarta.servlet.http.HttpServletRequest;

/** The HTTP request the current thread serves; the host sets it per request. */
public interface HttpServletVariables {

    /** @return the current request, or {@code null} if the thread serves none */
    HttpServletRequest getHttpRequest();
}
