/*
 * Adds Jira users read from an issue field, or a single directory DN, to directory groups over the
 * connection chosen in the config, and returns one text result. The chain runs from users to the
 * connection looked up by id, then to group names, then to optional creation of missing groups,
 * and ends with one add call per user and group. A missing user, an unknown connection or groups
 * that were never synchronized each end the chain early with a failure message instead.
 * UsersProvider carries either the user list or the DN, so both public entry points share the same
 * private chain.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.service;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.GroupService;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.AddUserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.ldap.group.CreateGroupParams;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
public class AddUserMembershipService extends UserMembershipService {

    private static final AdLogger log = AdLoggerFactory.getLogger(AddUserMembershipService.class);

    private final GroupService groupService;

    @Inject
    public AddUserMembershipService(@ComponentImport CustomFieldManager customFieldManager,
                                    ConfigurationRepository configurationRepository,
                                    GroupService groupService) {
        super(customFieldManager, configurationRepository);
        this.groupService = groupService;
    }

    /**
     * Users come from the issue field named by getUserFrom; when none are found, the no-users
     * reason is returned and the connection is never looked up.
     */
    public String addUserMembership(AddUserMembershipFunctionConfig config) {
        final List<ApplicationUser> users = UserUtils.getUsersByField(config.getIssue(), config.getUserFrom());
        return users.isEmpty() ? getNoUsersFailReason(config) :
                addUsersMembership(config, new UsersProvider(users));
    }

    /**
     * DN entry point: no issue users are read and nothing checks for emptiness, so the DN goes
     * straight to the connection lookup.
     */
    public String addUserMembership(AddUserMembershipFunctionConfig config, String userDN) {
        return addUsersMembership(config, new UsersProvider(userDN));
    }

    private String addUsersMembership(AddUserMembershipFunctionConfig config, UsersProvider usersProvider) {
        final Integer connectionId = config.getConnectionId();
        // A null or unknown connection id ends here with the not-exist message, and no group
        // lookup or directory call follows.
        return getConnection(connectionId).map(conn -> addUsersMembership(config, conn, usersProvider))
                .orElseGet(() -> OperationResultMessages.getConnectionNotExistMessage(String.valueOf(connectionId)));
    }

    private String addUsersMembership(AddUserMembershipFunctionConfig config, Configuration conn,
                                      UsersProvider usersProvider) {
        // An empty Optional means the connection's groups are not synchronized. A present but
        // empty list is passed on, and joining no messages gives an empty string.
        return getGroups(conn, config)
                .map(group -> addUsersMembership(config, conn, group, usersProvider))
                .orElseGet(() -> getGroupsNotSynchronizedResult(conn, usersProvider));
    }

    private String addUsersMembership(AddUserMembershipFunctionConfig config, Configuration conn,
                                      List<String> groups, UsersProvider usersProvider) {
        // Creation runs before the adds below, which are issued for every listed group whether or
        // not it was just created.
        if (config.isCreateGroupEnabled()) {
            createGroups(groups, config, conn);
        }
        // Produces one message per group and user pair, with groups as the outer loop: groups [g1,
        // g2] and users [u1, u2] give g1/u1, g1/u2, g2/u1, g2/u2, joined by the delimiter.
        return groups.stream().flatMap(groupName -> addUsersToGroup(usersProvider, conn, groupName))
                .collect(Collectors.joining(Utils.RESULT_COMMENT_DELIMITER));
    }

    private void createGroups(List<String> groups, AddUserMembershipFunctionConfig config, Configuration conn) {
        final CreateGroupParams createGroupParams = config.getCreateGroupParams();
        // Each name is checked with groupExists, and only the absent ones are created, all with
        // the same createGroupParams from the config.
        groups.stream()
                .filter(groupName -> !groupService.groupExists(conn, groupName))
                .forEach(groupName -> groupService.createGroup(conn, groupName, createGroupParams));
    }

    private Stream<String> addUsersToGroup(UsersProvider usersProvider, Configuration conn, String groupName) {
        // In DN mode each group yields one message; otherwise each group yields one message per
        // user.
        return usersProvider.isDnUser() ?
                Stream.of(addUserToGroup(conn, usersProvider.userDN, groupName)) :
                usersProvider.users.stream().map(user -> addUserToGroup(conn, user, groupName));
    }

    private String addUserToGroup(Configuration conn, ApplicationUser user, String groupName) {
        final OperationResult result = groupService.addUser(conn, user, groupName);
        // The user's toString form is what identifies the user in the message.
        return OperationResultMessages.getAddUserGroupMessage(result, conn, user.toString(), groupName);
    }

    private String addUserToGroup(Configuration conn, String userDN, String groupName) {
        final OperationResult result = groupService.addUser(conn, userDN, groupName);
        return OperationResultMessages.getAddUserGroupMessage(result, conn, userDN, groupName);
    }

    private String getGroupsNotSynchronizedResult(Configuration conn, UsersProvider usersProvider) {
        final String message = getGroupsNotSynchronizedMessage(conn);
        // The failure names the DN or the whole user list, with an empty group name because no
        // groups were resolved.
        return usersProvider.isDnUser() ?
                OperationResultMessages.getAddUserGroupFailureMessage(conn, usersProvider.userDN, "", message) :
                OperationResultMessages.getAddUsersGroupFailureMessage(conn, usersProvider.users, "", message);
    }

    /**
     * Holds either a list of Jira users or a single user DN.
     */
    @RequiredArgsConstructor
    public static class UsersProvider {
        /**
         * Each public one-argument constructor sets exactly one of users and userDN and leaves the
         * other null.
         */
        private final List<ApplicationUser> users;
        private final String userDN;

        public UsersProvider(List<ApplicationUser> users) {
            this(users, null);
        }

        public UsersProvider(String userDN) {
            this(null, userDN);
        }

        /**
         * A non-null DN selects DN mode, so the users list is ignored whenever a DN is present.
         */
        public boolean isDnUser() {
            return userDN != null;
        }
    }
}
