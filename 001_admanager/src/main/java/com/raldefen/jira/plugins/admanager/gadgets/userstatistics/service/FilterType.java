/*
 * Turns a gadget preference id such as "filter-10100" or "project-10000" into a display name and a
 * base JQL clause builder. Callers first call getFilterType, which picks a constant by prefix,
 * then call getFilterWrapper on that constant with the same id string, which parses the numeric
 * part after the prefix. The Jira services are looked up through ComponentAccessor when the enum
 * constants are created, so they are shared by all later calls.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ImmutableEnumChecker")
public enum FilterType {
    /**
     * Handles "filter-" ids: "filter-10100" looks up saved filter 10100 and builds a savedFilter
     * clause for the same id.
     */
    FILER {
        @Override
        public BaseFilterWrapper getFilterWrapper(String projectOrFilterId) {
            // The lookup runs as the logged-in user; a suffix that is not a number, such as
            // "filter-abc", makes Long.parseLong throw NumberFormatException.
            SearchRequest request = searchRequestManager.getSearchRequestById(jiraAuthenticationContext.getLoggedInUser(),
                    Long.parseLong(StringUtils.substringAfter(projectOrFilterId, FILTER_PREFIX)));
            // An unknown filter, or one this user cannot see, gives an empty name, but the clause
            // is still built.
            String filterName = (request != null) ? request.getName() : "";
            JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder()
                    .savedFilter(StringUtils.substringAfter(projectOrFilterId, FILTER_PREFIX));
            return new BaseFilterWrapper(filterName, clauseBuilder);
        }
    },
    PROJECT {
        @Override
        public BaseFilterWrapper getFilterWrapper(String projectOrFilterId) {
            // "project-10000" yields project id 10000; a non-numeric suffix throws
            // NumberFormatException.
            Long projectId = Long.parseLong(StringUtils.substringAfter(projectOrFilterId, PROJECT_PREFIX));
            Project project = projectManager.getProjectObj(projectId);
            // An unknown project id gives an empty name, while the clause still filters on that
            // id.
            String projectName = (project != null) ? project.getName() : "";
            JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder().project(projectId);
            return new BaseFilterWrapper(projectName, clauseBuilder);
        }
    },
    /**
     * Fallback for any other id: empty name and an empty clause, so the base query does not
     * restrict issues.
     */
    NONE {
        @Override
        public BaseFilterWrapper getFilterWrapper(String projectOrFilterId) {
            return new BaseFilterWrapper("", JqlQueryBuilder.newClauseBuilder());
        }
    };

    private static final String FILTER_PREFIX = "filter-";
    private static final String PROJECT_PREFIX = "project-";
    protected final ProjectManager projectManager = ComponentAccessor.getProjectManager();
    protected final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    protected final SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);

    public abstract BaseFilterWrapper getFilterWrapper(String projectOrFilterId);

    /**
     * Prefix matching is case-sensitive, so "Filter-1" selects NONE.
     */
    public static FilterType getFilterType(String projectOrFilterId) {
        // A null id is treated as empty and therefore falls through to NONE.
        projectOrFilterId = StringUtils.defaultString(projectOrFilterId, "");
        if (projectOrFilterId.startsWith(FILTER_PREFIX)) {
            return FILER;
        }
        if (projectOrFilterId.startsWith(PROJECT_PREFIX)) {
            return PROJECT;
        }
        return NONE;
    }
}
