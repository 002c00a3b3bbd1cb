// Stand-in for Jira's API type com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType: a field type that
// gives its own representation for issue exports (CSV).
package com.atlassian.jira.issue.export.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.export.FieldExportParts;

public interface ExportableCustomFieldType {

    FieldExportParts getRepresentationFromIssue(Issue issue, CustomFieldExportContext context);
}
