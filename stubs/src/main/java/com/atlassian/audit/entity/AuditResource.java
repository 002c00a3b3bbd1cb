// Stand-in for Atlassian Audit's API type com.atlassian.audit.entity.AuditResource: only the members the plug-in calls.
package com.atlassian.audit.entity;

public interface AuditResource {

    /** @return the resource's name, e.g. a user name */
    String getName();
}
