// Stand-in for Jira's API type com.atlassian.jira.issue.export.customfield.CustomFieldExportContext: only the members the plug-in calls.
package com.atlassian.jira.issue.export.customfield;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldExportContext {

    CustomField getCustomField();

    String getDefaultColumnHeader();
}
