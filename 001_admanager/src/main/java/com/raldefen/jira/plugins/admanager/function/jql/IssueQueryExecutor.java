/*
 * Runs a JQL query as the given user through Jira's search service, with no page limit, and
 * returns the ids of all matching issues in result order. Start and elapsed time are logged at
 * debug level. A checked SearchException is rethrown as the unchecked QueryExecutionException, so
 * callers need no throws clause.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.Date;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class IssueQueryExecutor {
    private static final AdLogger log = AdLoggerFactory.getLogger(IssueQueryExecutor.class);

    public static List<Long> doSearch(ApplicationUser currentUser, Query query) {
        try {
            long start = System.currentTimeMillis();
            log.debug("ExecuteIssueQueryPaged start {}", new Date());
            // The unlimited filter makes the search return every match instead of one page, so the
            // returned list can be as large as the whole result set.
            PagerFilter<?> pagerFilter = PagerFilter.getUnlimitedFilter();
            SearchResults<Issue> searchResults = ApplicationContextUtils.getSearchService().search(currentUser, query, pagerFilter);

            List<Long> issueIds = searchResults.getResults().stream().map(Issue::getId).toList();
            long finished = System.currentTimeMillis();
            log.debug("ExecuteIssueQueryPaged finished in {} ms.", finished - start);
            return issueIds;
        } catch (SearchException e) {
            throw new QueryExecutionException(e);
        }
    }

    /**
     * Unchecked wrapper that keeps the original SearchException as its cause.
     */
    public static class QueryExecutionException extends RuntimeException {
        public QueryExecutionException(Throwable cause) {
            super(cause);
        }
    }
}
