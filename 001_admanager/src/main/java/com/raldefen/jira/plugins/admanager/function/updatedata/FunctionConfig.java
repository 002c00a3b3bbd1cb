/*
 * Holds the issue, plus the comment mode and connection id that MainEntity.fromArgs reads from the
 * post function args, as the shared base of each concrete function config.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.atlassian.jira.issue.Issue;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainEntity;

import java.util.Map;

import lombok.Getter;

@Getter
public abstract class FunctionConfig {

    private final Issue issue;
    private final String addCommentMode;
    protected final Integer connectionId;

    protected FunctionConfig(Issue issue, Map<String, String> args) {
        this.issue = issue;
        MainEntity data = MainEntity.fromArgs(args);
        this.addCommentMode = data.getAddResultComment();
        // connectionId stays null when the args carry none, so subclasses that read it must handle
        // null.
        connectionId = data.getConnectionId().orElse(null);
    }

    public String getIssueKey() {
        return issue.getKey();
    }
}
