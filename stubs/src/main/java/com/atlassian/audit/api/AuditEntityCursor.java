// Stand-in for Atlassian Audit's API type com.atlassian.audit.api.AuditEntityCursor: only the members the plug-in calls.
package com.atlassian.audit.api;

/** Position of an audit record in a search's result (the plug-in only names the type). */
public interface AuditEntityCursor {
}
