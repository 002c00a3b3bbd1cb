// Stand-in for Jira's API type com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem: passed through by the plug-in only.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
