// Stand-in for Jira's API type com.atlassian.jira.workflow.WorkflowException: a failure while running a workflow module.
package com.atlassian.jira.workflow;

public class WorkflowException extends com.opensymphony.workflow.WorkflowException {

    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
