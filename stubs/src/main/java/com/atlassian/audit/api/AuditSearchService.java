// Stand-in for Atlassian Audit's API type com.atlassian.audit.api.AuditSearchService: only the members the plug-in calls.
package com.atlassian.audit.api;

import com.atlassian.audit.api.util.pagination.Page;
import com.atlassian.audit.api.util.pagination.PageRequest;
import com.atlassian.audit.entity.AuditEntity;

import java.util.concurrent.TimeoutException;

public interface AuditSearchService {

    /** @return the audit records matching the query, newest first, at most {@code pageRequest.getLimit()} */
    Page<AuditEntity, AuditEntityCursor> findBy(AuditQuery query, PageRequest<AuditEntityCursor> pageRequest)
            throws TimeoutException;
}
