// Stand-in for Jira's API type com.atlassian.jira.JiraDataType: the kind of value a JQL function returns.
package com.atlassian.jira;

public interface JiraDataType {

    String asString();
}
