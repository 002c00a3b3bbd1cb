// Stand-in for Atlassian Audit's API type com.atlassian.audit.entity.AuditType: only the members the plug-in calls.
package com.atlassian.audit.entity;

public interface AuditType {

    /** @return e.g. {@code jira.auditing.category.usermanagement} */
    String getCategoryI18nKey();
}
