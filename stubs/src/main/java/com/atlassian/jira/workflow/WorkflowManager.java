// Stand-in for Jira's API type com.atlassian.jira.workflow.WorkflowManager: only the members the plug-in calls.
package com.atlassian.jira.workflow;

import java.util.Collection;

public interface WorkflowManager {

    Collection<JiraWorkflow> getWorkflows();

    /** Stores the (changed) workflow. */
    void saveWorkflowWithoutAudit(JiraWorkflow workflow);
}
