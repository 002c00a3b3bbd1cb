// Stand-in for Atlassian Audit's API type com.atlassian.audit.entity.AuditEntity: only the members the plug-in calls.
package com.atlassian.audit.entity;

import java.util.List;

/** An audit record. */
public interface AuditEntity {

    AuditType getAuditType();

    /** @return what the audited action changed, e.g. a user */
    List<AuditResource> getAffectedObjects();

    List<ChangedValue> getChangedValues();
}
