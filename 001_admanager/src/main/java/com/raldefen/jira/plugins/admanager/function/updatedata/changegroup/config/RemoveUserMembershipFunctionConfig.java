/*
 * Settings of the remove-user-from-group action; it adds nothing to the membership settings the
 * superclass parses.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config;

import com.atlassian.jira.issue.Issue;

import java.util.Map;

public class RemoveUserMembershipFunctionConfig extends UserMembershipFunctionConfig {

    public RemoveUserMembershipFunctionConfig(Issue issue, Map<String, String> args) {
        super(issue, args);
    }
}
