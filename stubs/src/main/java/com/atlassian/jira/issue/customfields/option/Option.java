// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.option.Option: only the members the plug-in calls.
package com.atlassian.jira.issue.customfields.option;

public interface Option {

    Long getOptionId();

    String getValue();

    Boolean getDisabled();

    void setSequence(Long sequence);
}
