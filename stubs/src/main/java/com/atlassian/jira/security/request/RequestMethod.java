// Stand-in for Jira's API type com.atlassian.jira.security.request.RequestMethod: only the members the plug-in calls.
package com.atlassian.jira.security.request;

/** HTTP request methods, for {@link SupportedMethods}. */
public enum RequestMethod {
    GET,
    POST
}
