// Stand-in for Jira's API type com.atlassian.jira.issue.Issue: only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface Issue {

    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    String getReporterId();

    ApplicationUser getReporter();

    String getAssigneeId();

    ApplicationUser getAssignee();

    Object getCustomFieldValue(CustomField customField);
}
