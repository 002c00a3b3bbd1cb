// Stand-in for Jira's API type com.atlassian.jira.event.issue.IssueChangedEvent: published after an issue was updated,
// with the changed fields.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.Collection;
import java.util.Optional;

public interface IssueChangedEvent {

    Issue getIssue();

    Collection<ChangeItemBean> getChangeItems();

    boolean isSendMail();

    /** The change of the field with the name (ChangeItemBean.getField()), if it changed. */
    default Optional<ChangeItemBean> getChangeItemForField(String fieldName) {
        return getChangeItems().stream().filter(item -> fieldName.equals(item.getField())).findFirst();
    }
}
