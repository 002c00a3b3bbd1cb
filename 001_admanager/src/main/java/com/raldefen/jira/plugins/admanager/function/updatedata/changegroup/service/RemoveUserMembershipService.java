/*
 * Removes Jira users, read from an issue field, from directory groups over the connection chosen
 * in the config, and returns one text result. Finding no users, an unknown connection or
 * unsynchronized groups each end the chain with a failure message. Otherwise each user is removed
 * from each resolved group, and the per-pair messages are joined with
 * Utils.RESULT_COMMENT_DELIMITER. Unlike the add path, there is no DN entry point and no group
 * creation.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.service;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.GroupService;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.UserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class RemoveUserMembershipService extends UserMembershipService {

    private static final AdLogger log = AdLoggerFactory.getLogger(RemoveUserMembershipService.class);

    private final GroupService groupService;

    @Inject
    public RemoveUserMembershipService(@ComponentImport CustomFieldManager customFieldManager,
                                       ConfigurationRepository configurationRepository,
                                       GroupService groupService) {
        super(customFieldManager, configurationRepository);
        this.groupService = groupService;
    }

    public String removeUserMembership(UserMembershipFunctionConfig config) {
        final List<ApplicationUser> users = UserUtils.getUsersByField(config.getIssue(), config.getUserFrom());
        // With no users in the field, the no-users reason is returned before any connection
        // lookup.
        return users.isEmpty() ? getNoUsersFailReason(config) : removeUsersMembership(config, users);
    }

    private String removeUsersMembership(UserMembershipFunctionConfig config, List<ApplicationUser> users) {
        final Integer connectionId = config.getConnectionId();
        // A null or unknown connection id gives the not-exist message, and nothing is removed.
        return getConnection(connectionId).map(conn -> removeUserMembership(config, conn, users))
                .orElseGet(() -> OperationResultMessages.getConnectionNotExistMessage(String.valueOf(connectionId)));
    }

    private String removeUserMembership(UserMembershipFunctionConfig config, Configuration conn,
                                        List<ApplicationUser> users) {
        // An empty Optional means groups were never synchronized on this connection. An empty but
        // present group list yields an empty string.
        return getGroups(conn, config)
                .map(group -> removeUsersMembership(conn, users, group))
                .orElseGet(() -> getGroupsNotSynchronizedResult(conn, users));
    }

    private String removeUsersMembership(Configuration conn, List<ApplicationUser> users, List<String> groups) {
        // Groups form the outer loop: groups [g1, g2] with users [u1, u2] yield messages g1/u1,
        // g1/u2, g2/u1, g2/u2 in that order.
        return groups.stream().flatMap(groupName -> removeUsersMembership(users, conn, groupName))
                .collect(Collectors.joining(Utils.RESULT_COMMENT_DELIMITER));
    }

    private Stream<String> removeUsersMembership(List<ApplicationUser> users, Configuration conn, String groupName) {
        return users.stream().map(user -> removeUserMembership(conn, user, groupName));
    }

    private String removeUserMembership(Configuration conn, ApplicationUser user, String groupName) {
        final OperationResult result = groupService.removeUser(conn, user, groupName);
        // Each removal is a separate groupService call, so one failed pair still leaves the other
        // pairs' messages in the result.
        return OperationResultMessages.getRemoveUserGroupMessage(result, conn, user.toString(), groupName);
    }

    private String getGroupsNotSynchronizedResult(Configuration conn, List<ApplicationUser> users) {
        final String message = getGroupsNotSynchronizedMessage(conn);
        // The failure lists all users with an empty group name, since no group names were
        // resolved.
        return OperationResultMessages.getRemoveUsersGroupFailureMessage(conn, users, "", message);
    }
}
