// Stand-in for Crowd's API type com.atlassian.crowd.embedded.api.DirectoryType: only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

/**
 * Only two constants here; Crowd's enum has more, such as DELEGATING and CROWD.
 */
public enum DirectoryType {
    /** Jira's own user directory. */
    INTERNAL,
    /** An LDAP directory (Active Directory, OpenLDAP, ...). */
    CONNECTOR
}
