// Stand-in for Jira's API type com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory: factory of a condition.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginConditionFactory extends WorkflowPluginFactory {
}
