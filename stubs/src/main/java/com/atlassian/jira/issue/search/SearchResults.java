// Stand-in for Jira's API type com.atlassian.jira.issue.search.SearchResults: one page of search results and the total.
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {

    private final List<T> results;
    private final int total;

    /**
     * @param results the results of the requested page
     * @param total   the number of all matches
     */
    public SearchResults(List<T> results, int total) {
        this.results = List.copyOf(results);
        this.total = total;
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
