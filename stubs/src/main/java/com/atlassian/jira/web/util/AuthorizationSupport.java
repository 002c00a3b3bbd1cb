// Stand-in for Jira's API type com.atlassian.jira.web.util.AuthorizationSupport: only the members the plug-in calls.
package com.atlassian.jira.web.util;

/** Permission checks offered to web actions and their views (the plug-in only names the type). */
public interface AuthorizationSupport {
}
