// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.view.CustomFieldParams: the submitted values of a field.
package com.atlassian.jira.issue.customfields.view;

public interface CustomFieldParams {

    Object getFirstValueForKey(String key);
}
