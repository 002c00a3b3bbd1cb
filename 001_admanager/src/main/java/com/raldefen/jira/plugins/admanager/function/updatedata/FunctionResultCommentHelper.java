/*
 * Writes post function results as comments on an issue. The FunctionConfig overloads unpack the
 * issue and comment mode, and every path ends in addCommentOnIssue. That method creates the
 * comment as the logged-in user and then, unless the mode is IN_JIRA_ISSUE_AND_PORTAL, updates it
 * through CommentService with a property that marks it internal.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import static org.apache.commons.lang3.StringUtils.isBlank;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Maps;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.StringUtils;

import jakarta.inject.Inject;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class FunctionResultCommentHelper {

    private static final AdLogger log = AdLoggerFactory.getLogger(FunctionResultCommentHelper.class);

    /**
     * These are compared with the config's comment mode; any mode other than DISABLED or
     * IN_JIRA_ISSUE_AND_PORTAL, including DEFAULT, an unknown string or null, ends in an internal
     * comment.
     */
    public static final String IN_JIRA_ISSUE_AND_PORTAL = "jiraIssuePortal";
    public static final String DISABLED = "disabled";
    public static final String DEFAULT = "jiraIssue";
    private static final String SD_PUBLIC_COMMENT = "sd.public.comment";

    @ComponentImport
    private final CommentService commentService;

    @ComponentImport
    private final CommentManager commentManager;

    @ComponentImport
    private final JiraAuthenticationContext authenticationContext;

    public void addCommentOnIssue(FunctionConfig config, String res) {
        addCommentOnIssue(config.getIssue(), res, config.getAddCommentMode());
    }

    /**
     * Add a comment with the result on the issue unless commenting is disabled or the result is blank.
     * The comment is made internal unless the mode also covers the portal.
     */
    public void addCommentOnIssue(Issue issue, String res, String addCommentMode) {
        // The blank check runs on the output of StringUtils.removeNullBytes, not on the raw
        // result.
        res = StringUtils.removeNullBytes(res);
        if (DISABLED.equals(addCommentMode) || isBlank(res)) {
            return;
        }
        final Comment comment = addComment(issue, res);
        if (!IN_JIRA_ISSUE_AND_PORTAL.equals(addCommentMode)) {
            setInternal(comment);
        }
    }

    public void addInvalidLicenseCommentOnIssue(FunctionConfig config) {
        addInvalidLicenseCommentOnIssue(config.getIssue(), config.getAddCommentMode());
    }

    public void addInvalidLicenseCommentOnIssue(Issue issue, String addCommentMode) {
        // The usual mode rules apply, so with DISABLED even this license message is not posted.
        addCommentOnIssue(issue, "Could not perform operation. Invalid Active Directory Attributes Sync license.", addCommentMode);
    }

    private Comment addComment(Issue issue, String value) {
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        // The comment is stored before the internal flag is set, so if the later update fails, the
        // comment stays as it was created here.
        return commentManager.create(issue, loggedInUser, value, false);
    }

    /**
     * Rebuilds the comment with the same author, body and issue plus the sd.public.comment
     * property, then validates the update as the comment's author and applies it only when valid.
     * A rejected validation is logged at debug level and otherwise ignored.
     */
    private void setInternal(Comment comment) {
        Map<String, JSONObject> props = Maps.newHashMap();
        props.put(SD_PUBLIC_COMMENT, getJsonObjectWithInternalSet());

        CommentService.CommentParameters commentParameters = CommentService.CommentParameters.builder()
                .author(comment.getAuthorApplicationUser())
                .body(comment.getBody())
                .commentProperties(props)
                .issue(comment.getIssue())
                .build();

        CommentService.CommentUpdateValidationResult commentValidationResult = commentService.validateCommentUpdate(
                comment.getAuthorApplicationUser(),
                comment.getId(),
                commentParameters);

        if (!commentValidationResult.isValid()) {
            log.debug("Could not change comment properties. {}", commentValidationResult.getErrorCollection());
            return;
        }

        commentService.update(comment.getAuthorApplicationUser(), commentValidationResult, true);
    }

    @SneakyThrows
    private JSONObject getJsonObjectWithInternalSet() {
        return new JSONObject()
                .put("internal", true);
    }
}
