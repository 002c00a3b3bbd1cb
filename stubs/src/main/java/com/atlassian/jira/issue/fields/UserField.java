// Stand-in for Jira's API type com.atlassian.jira.issue.fields.UserField: marks the field types whose values are users.
package com.atlassian.jira.issue.fields;

public interface UserField {
}
