// Stand-in for Jira's API type com.atlassian.jira.bc.issue.comment.CommentService: only the members the plug-in calls.
package com.atlassian.jira.bc.issue.comment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CommentService {

    /** Checks that the user may change the comment with the id as the parameters say. */
    CommentUpdateValidationResult validateCommentUpdate(ApplicationUser user, Long commentId, CommentParameters parameters);

    /** Stores a valid update. */
    Comment update(ApplicationUser user, CommentUpdateValidationResult validationResult, boolean dispatchEvent);

    /** The new state of a comment: author, body, issue and comment properties (e.g. "sd.public.comment"). */
    final class CommentParameters {

        private final ApplicationUser author;
        private final String body;
        private final Map<String, JSONObject> commentProperties;
        private final Issue issue;

        private CommentParameters(Builder builder) {
            this.author = builder.author;
            this.body = builder.body;
            this.commentProperties = builder.commentProperties == null ? Map.of() : Map.copyOf(builder.commentProperties);
            this.issue = builder.issue;
        }

        public static Builder builder() {
            return new Builder();
        }

        public ApplicationUser getAuthor() {
            return author;
        }

        public String getBody() {
            return body;
        }

        public Map<String, JSONObject> getCommentProperties() {
            return commentProperties;
        }

        public Issue getIssue() {
            return issue;
        }

        public static final class Builder {

            private ApplicationUser author;
            private String body;
            private Map<String, JSONObject> commentProperties;
            private Issue issue;

            public Builder author(ApplicationUser author) {
                this.author = author;
                return this;
            }

            public Builder body(String body) {
                this.body = body;
                return this;
            }

            public Builder commentProperties(Map<String, JSONObject> commentProperties) {
                this.commentProperties = commentProperties;
                return this;
            }

            public Builder issue(Issue issue) {
                this.issue = issue;
                return this;
            }

            public CommentParameters build() {
                return new CommentParameters(this);
            }
        }
    }

    /** The outcome of validateCommentUpdate: valid when there are no error messages. */
    final class CommentUpdateValidationResult {

        private final Long commentId;
        private final CommentParameters parameters;
        private final List<String> errorCollection;

        public CommentUpdateValidationResult(Long commentId, CommentParameters parameters, Collection<String> errorMessages) {
            this.commentId = commentId;
            this.parameters = parameters;
            this.errorCollection = List.copyOf(errorMessages);
        }

        public Long getCommentId() {
            return commentId;
        }

        public CommentParameters getParameters() {
            return parameters;
        }

        /**
         * Validity here depends only on the list of messages being empty; Jira's result holds an
         * ErrorCollection, whose field errors also make it invalid.
         */
        public boolean isValid() {
            return errorCollection.isEmpty();
        }

        /** The error messages. */
        public List<String> getErrorCollection() {
            return errorCollection;
        }
    }
}
