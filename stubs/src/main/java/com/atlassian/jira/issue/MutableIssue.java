// Stand-in for Jira's API type com.atlassian.jira.issue.MutableIssue: only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

public interface MutableIssue extends Issue {

    void setCustomFieldValue(CustomField customField, Object value);

    void setAssignee(ApplicationUser assignee);
}
