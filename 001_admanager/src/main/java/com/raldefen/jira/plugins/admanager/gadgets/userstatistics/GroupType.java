/*
 * Defines the dimensions a user-statistics gadget can split issues by. Each dimension has a
 * display name, a way to list candidate values, and a way to narrow a JQL clause builder to one
 * value. Candidate values come from running the builder's query as the logged-in user, then
 * following the matched issues to their projects, versions, labels or components. Callers narrow
 * through the Copy methods, which rebuild the builder first so the shared base query stays the
 * same for every group.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@Getter
@RequiredArgsConstructor
public enum GroupType {

    /**
     * A single pseudo-group: one null value and an unchanged builder, so every matched issue falls
     * into one bucket.
     */
    NONE("") {
        @Override
        public List<String> getValues(JqlClauseBuilder builder) {
            return Collections.singletonList(null);
        }

        @Override
        public JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value) {
            return builder;
        }
    },
    ISSUE_TYPE("Issue type") {
        @Override
        public List<String> getValues(JqlClauseBuilder builder) {
            // Lists every issue type of the projects the matched issues belong to, not only the
            // types those issues use; distinct drops names shared across projects.
            return getProjectsByFilter(builder).stream()
                    .map(Project::getIssueTypes)
                    .flatMap(Collection::stream)
                    .map(IssueConstant::getName)
                    .distinct()
                    .collect(Collectors.toList());
        }

        @Override
        public JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value) {
            return builder.and().issueType(value);
        }
    },
    PROJECT("Project") {
        @Override
        public List<String> getValues(JqlClauseBuilder builder) {
            return getProjectsByFilter(builder).stream().map(Project::getKey).collect(Collectors.toList());
        }

        @Override
        public JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value) {
            return builder.and().project(value);
        }
    },
    FIX_VERSION("Fix version") {
        @Override
        public List<String> getValues(JqlClauseBuilder builder) {
            VersionManager versionManager = ComponentAccessor.getVersionManager();
            // Versions are gathered across all matched projects, so the same version name in two
            // projects collapses into one value.
            return versionManager.getAllVersionsForProjects(getProjectsByFilter(builder), true).stream()
                    .map(Version::getName)
                    .distinct()
                    .collect(Collectors.toList());
        }

        @Override
        public JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value) {
            return builder.and().fixVersion(value);
        }

        @Override
        protected JqlClauseBuilder getClauseBuilderForEmpty(JqlClauseBuilder builder) {
            return builder.and().fixVersionIsEmpty();
        }

        @Override
        public String getLabelForEmpty() {
            return "No version";
        }
    },
    LABEL("Label") {
        @Override
        public List<String> getValues(JqlClauseBuilder builder) {
            // Unlike the project-based groups, labels come straight from the matched issues, with
            // one LabelManager lookup per issue id.
            List<Long> issueIds = getIssueIdsByBuilder(builder);
            LabelManager labelManager = ComponentAccessor.getComponent(LabelManager.class);
            return issueIds.stream()
                    .map(labelManager::getLabels)
                    .flatMap(Collection::stream)
                    .map(Label::getLabel)
                    .distinct()
                    .collect(Collectors.toList());
        }

        @Override
        public JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value) {
            return builder.and().labels(value);
        }

        @Override
        protected JqlClauseBuilder getClauseBuilderForEmpty(JqlClauseBuilder builder) {
            return builder.and().labelsIsEmpty();
        }

        @Override
        public String getLabelForEmpty() {
            return "No label";
        }
    },
    COMPONENT("Component") {
        @Override
        public List<String> getValues(JqlClauseBuilder builder) {
            // As with issue types, components are taken from whole projects, so a component that
            // no matched issue uses still shows up as a value.
            return getProjectsByFilter(builder).stream()
                    .map(Project::getComponents)
                    .flatMap(Collection::stream)
                    .map(ProjectComponent::getName)
                    .distinct()
                    .collect(Collectors.toList());
        }

        @Override
        public JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value) {
            return builder.and().component(value);
        }

        @Override
        protected JqlClauseBuilder getClauseBuilderForEmpty(JqlClauseBuilder builder) {
            return builder.and().componentIsEmpty();
        }

        @Override
        public String getLabelForEmpty() {
            return "No component";
        }
    };

    /**
     * The display name each constant passes in; Lombok's constructor sets it and the getter
     * exposes it as getTypeName.
     */
    final String typeName;
    /**
     * Looked up once per constant when the enum is initialised, so ApplicationContextUtils must be
     * able to supply the SearchService by the first use of GroupType.
     */
    final SearchService searchService = ApplicationContextUtils.getSearchService();

    public abstract List<String> getValues(JqlClauseBuilder builder);
    /**
     * Works on a copy so that "AND value" clauses do not pile up on the caller's builder. For
     * example, with ISSUE_TYPE a base of project = X and the value Bug yields project = X AND
     * issuetype = Bug, while the base stays project = X.
     */
    public JqlClauseBuilder getClauseBuilderCopy(JqlClauseBuilder builder, String value) {
        return getClauseBuilder(copyBuilder(builder), value);
    }
    public JqlClauseBuilder getClauseBuilderCopyForEmpty(JqlClauseBuilder builder) {
        // Returns null for NONE, ISSUE_TYPE and PROJECT, because they do not override
        // getClauseBuilderForEmpty.
        return getClauseBuilderForEmpty(copyBuilder(builder));
    }
    public String getLabelForEmpty() {
        return "";
    }

    protected abstract JqlClauseBuilder getClauseBuilder(JqlClauseBuilder builder, String value);

    protected JqlClauseBuilder getClauseBuilderForEmpty(JqlClauseBuilder builder) {
        return null;
    }

    protected List<Project> getProjectsByFilter(JqlClauseBuilder builder) {
        // Resolves each matched issue id to its Issue, then its project id, then its Project;
        // distinct keeps each project once, in first-seen order.
        List<Long> issues = getIssueIdsByBuilder(builder);
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        return issues.stream()
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectId)
                .map(projectManager::getProjectObj)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * SneakyThrows lets the checked search exception escape without a throws clause.
     */
    @SneakyThrows
    protected List<Long> getIssueIdsByBuilder(JqlClauseBuilder builder) {
        // The unlimited pager filter loads the whole result set in one call, and the search runs
        // as the current user, so results follow that user's permissions.
        Query query = builder.buildQuery();
        PagerFilter<?> pagerFilter = PagerFilter.getUnlimitedFilter();
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        SearchResults<Issue> searchResults = searchService.search(loggedInUser, query, pagerFilter);
        return searchResults.getResults().stream().map(Issue::getId).toList();
    }

    private JqlClauseBuilder copyBuilder(JqlClauseBuilder builder) {
        // Rebuilding from buildClause gives a fresh builder that holds the same clause, so later
        // and() calls change only the copy.
        return JqlQueryBuilder.newClauseBuilder(builder.buildClause());
    }
}
