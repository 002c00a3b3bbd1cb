// Stand-in for Jira's API type com.atlassian.jira.issue.search.SearchException: a failed issue search.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
