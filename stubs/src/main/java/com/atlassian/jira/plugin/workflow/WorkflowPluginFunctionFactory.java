// Stand-in for Jira's API type com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory: factory of a post function.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginFunctionFactory extends WorkflowPluginFactory {
}
