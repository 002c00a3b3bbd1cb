// Stand-in for Jira's API type com.atlassian.jira.issue.search.SearchRequest: a saved filter.
package com.atlassian.jira.issue.search;

public interface SearchRequest {

    Long getId();

    String getName();
}
