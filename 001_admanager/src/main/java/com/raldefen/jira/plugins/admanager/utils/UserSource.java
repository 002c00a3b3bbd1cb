/*
 * Maps a string id to a way of picking a user for an issue: the reporter, the assignee or the
 * logged-in user. findSource matches the id exactly, and each constant supplies its own getUser.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.Optional;

public enum UserSource {
    REPORTER("reporter") {
        @Override
        public ApplicationUser getUser(Issue issue) {
            return issue.getReporter();
        }
    },
    ASSIGNEE("assignee") {
        @Override
        public ApplicationUser getUser(Issue issue) {
            return issue.getAssignee();
        }
    },
    CURRENT("current") {
        @Override
        public ApplicationUser getUser(Issue issue) {
            // Ignores the issue and reads the authentication context of the current request, so
            // the result can be null when nobody is logged in.
            return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        }
    };

    private final String id;

    UserSource(String id) {
        this.id = id;
    }

    public abstract ApplicationUser getUser(Issue issue);

    /**
     * Matching is case-sensitive, so "Reporter" yields empty; a null fieldId also yields empty,
     * because equals is called on each constant's id.
     */
    public static Optional<UserSource> findSource(String fieldId) {
        return Arrays.stream(UserSource.values())
                .filter(source -> source.id.equals(fieldId))
                .findFirst();
    }
}
