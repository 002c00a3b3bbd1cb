// Stand-in for Jira's comments: CommentManager and CommentService (comments of issues with their entity properties,
// e.g. Service Desk's "sd.public.comment"), in memory.
package standin.data;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * As in Jira, a comment may be edited by its author and by administrators, and its body must not be empty. Jira's
 * "commented" issue event has no stand-in type: creating a comment publishes nothing.
 */
public final class Comments implements CommentManager, CommentService {

    private final Map<Long, CommentImpl> comments = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Users users;

    Comments(Users users) {
        this.users = users;
    }

    /** The comments of the issue, oldest first. */
    public List<CommentImpl> getComments(Issue issue) {
        return comments.values().stream().filter(comment -> comment.issue.getId().equals(issue.getId())).toList();
    }

    public CommentImpl getCommentById(Long id) {
        return id == null ? null : comments.get(id);
    }

    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        Objects.requireNonNull(issue, "issue");
        CommentImpl comment = new CommentImpl(ids.getAndIncrement(), issue, author, body);
        comments.put(comment.id, comment);
        return comment;
    }

    @Override
    public CommentUpdateValidationResult validateCommentUpdate(ApplicationUser user, Long commentId, CommentParameters parameters) {
        List<String> errors = new ArrayList<>();
        CommentImpl comment = getCommentById(commentId);
        if (comment == null) {
            errors.add("Can not find a comment for the id: " + commentId + ".");
        } else if (user == null || !user.isActive() || !user.equals(comment.author)
                && !users.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            errors.add("You do not have the permission to edit this comment.");
        }
        if (parameters.getBody() == null || parameters.getBody().isBlank()) {
            errors.add("Comment body can not be empty!");
        }
        return new CommentUpdateValidationResult(commentId, parameters, errors);
    }

    /** Stores the body and the given properties (as JSON text) of a valid update. */
    @Override
    public Comment update(ApplicationUser user, CommentUpdateValidationResult validationResult, boolean dispatchEvent) {
        // The dispatchEvent argument is ignored, so no event is published here either, while
        // Jira's CommentService.update dispatches a comment-updated event when it is true.
        if (!validationResult.isValid()) {
            throw new IllegalStateException("Invalid comment update: " + validationResult.getErrorCollection());
        }
        CommentImpl comment = comments.get(validationResult.getCommentId());
        CommentParameters parameters = validationResult.getParameters();
        synchronized (comment) {
            comment.body = parameters.getBody();
            parameters.getCommentProperties().forEach((key, value) -> comment.properties.put(key, value.toString()));
            comment.updateAuthor = user;
            comment.updated = Instant.now();
        }
        return comment;
    }

    /** A comment: body, author, times and its properties (JSON text by key). */
    public static final class CommentImpl implements Comment {

        private final Long id;
        private final Issue issue;
        private final ApplicationUser author;
        private final Instant created = Instant.now();
        private final Map<String, String> properties = new ConcurrentHashMap<>();
        private volatile String body;
        private volatile ApplicationUser updateAuthor;
        private volatile Instant updated = created;

        private CommentImpl(Long id, Issue issue, ApplicationUser author, String body) {
            this.id = id;
            this.issue = issue;
            this.author = author;
            this.body = body;
            this.updateAuthor = author;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public ApplicationUser getAuthorApplicationUser() {
            return author;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public Issue getIssue() {
            return issue;
        }

        public ApplicationUser getUpdateAuthorApplicationUser() {
            return updateAuthor;
        }

        public Instant getCreated() {
            return created;
        }

        public Instant getUpdated() {
            return updated;
        }

        /** @return the property's JSON text, e.g. {@code {"internal":true}}, or null */
        public String getProperty(String key) {
            return properties.get(key);
        }

        public Map<String, String> getProperties() {
            return Map.copyOf(properties);
        }
    }
}
