// Stand-in for Jira's API type com.atlassian.jira.JiraDataTypes: the data type constants the plug-in's JQL functions return.
package com.atlassian.jira;

public final class JiraDataTypes {

    public static final JiraDataType ISSUE = () -> "issue";
    public static final JiraDataType USER = () -> "user";

    private JiraDataTypes() {
    }
}
