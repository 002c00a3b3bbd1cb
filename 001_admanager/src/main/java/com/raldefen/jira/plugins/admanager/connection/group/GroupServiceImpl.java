/*
 * Carries out group changes by combining directory calls through LdapGroupService with locally
 * stored group and user records. A group is created in the directory first and recorded locally
 * only after that succeeds, so later lookups find it by configuration id and name. Membership
 * changes resolve names to DNs from the local records: a Jira user maps to a stored user DN and a
 * group name to a stored group DN. A missing record ends with a failure result and no directory
 * call. Adds and removes first ask the directory for current membership, so repeating a change
 * still reports success.
 */
package com.raldefen.jira.plugins.admanager.connection.group;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.GroupRepository;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.group.CreateGroupParams;
import com.raldefen.jira.plugins.admanager.ldap.group.LdapGroupService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GroupServiceImpl implements GroupService {

	private static final AdLogger log = AdLoggerFactory.getLogger(GroupServiceImpl.class);

	private final LdapGroupService ldapGroupService;
	private final GroupRepository groupRepository;
	private final UserRepository userRepository;

	@Override
	public OperationResult createGroup(Configuration configuration, String groupName, CreateGroupParams groupData) {
		// The DN is built from the configuration's group attribute name, the group name and the
		// base DN in the params, and the same DN goes both to the directory and to the local
		// record.
		String groupDn = ldapGroupService.createGroupDN(configuration.getGroupAttributeName(), groupName,
				groupData.getGroupBaseDn());
		LdapResult result = ldapGroupService.createGroup(configuration, groupName, groupDn, groupData);

		// Only a successful directory create is stored locally; a failed one leaves local records
		// untouched and is returned as the result.
		if (result.isSuccess()) {
			createInDB(configuration.getId(), groupDn, groupName);
		}

		return OperationResult.from(result);
	}

	@Override
	public OperationResult addUser(Configuration configuration, ApplicationUser user, String groupName) {
		// Resolves the user's stored DN, then delegates to the DN overload, which resolves the
		// group in turn; if either lookup finds nothing, the result is a failure.
		Function<User, OperationResult> doChangeForUser = adUser ->
				this.addUser(configuration, adUser.getUserDn(), groupName);

		return doIfUserExists(configuration, user, doChangeForUser);
	}

	@Override
	public OperationResult addUser(Configuration configuration, String userDn, String groupName) {
		Function<Group, OperationResult> doChangeForGroup = (group) ->
				addUserToGroup(configuration, userDn, group.getGroupDn());

		return doIfGroupExists(configuration, groupName, doChangeForGroup);
	}

	@Override
	public OperationResult removeUser(Configuration configuration, ApplicationUser user, String groupName) {
		Function<User, OperationResult> doChangeForUser = adUser ->
				this.removeUser(configuration, adUser.getUserDn(), groupName);

		return doIfUserExists(configuration, user, doChangeForUser);
	}

	@Override
	public OperationResult removeUser(Configuration configuration, String userDn, String groupName) {
		Function<Group, OperationResult> doChangeForGroup = (group) ->
				removeUserFrom(configuration, userDn, group.getGroupDn());

		return doIfGroupExists(configuration, groupName, doChangeForGroup);
	}

	@Override
	public boolean groupExists(Configuration configuration, String groupName) {
		// Checks only the local records for this configuration, not the directory, so a group that
		// was never synchronized reads as absent.
		return groupRepository.getGroup(configuration.getId(), groupName).isPresent();
	}


	private void createInDB(int configurationId, String groupDn, String groupName) {
		Group group = Group.builder()
				.configurationId(configurationId)
				.groupName(groupName)
				.groupDn(groupDn)
				.build();
		groupRepository.createOrUpdateGroup(group);
	}

	private OperationResult doIfGroupExists(Configuration configuration, String groupName,
	                                        Function<Group, OperationResult> doChangeForGroup) {
		// Groups are looked up by configuration id and group name; the function runs only when a
		// record is found.
		Optional<Group> group = groupRepository.getGroup(configuration.getId(), groupName);
		return group.map(doChangeForGroup)
				.orElseGet(() -> {
					log.warn("[Update Data] Group {} doesn't exist in base DN or groups hasn't been synchronized.", groupName);
					return OperationResult.failure("Group " + groupName + " doesn't exist in base DN or " +
							"groups haven't been synchronized.");
				});
	}

	private OperationResult doIfUserExists(Configuration configuration,
	                                       ApplicationUser user,
	                                       Function<User, OperationResult> doChangeForUser) {

		// Users are keyed by configuration id and the Jira user key.
		Optional<User> adUser = userRepository.getUser(configuration.getId(), user.getKey());
		return adUser.map(doChangeForUser)
				.orElseGet(() -> {
					log.warn("[Update Data] No user DN for {}", user);
					return OperationResult.failure(
							"No user DN found for user " + user.getDisplayName() + " in connection " + configuration.getName());
				});
	}

	public OperationResult addUserToGroup(Configuration configuration, String userDn, String groupDn) {
		// If the user is already a member, this returns success without writing, so adding twice
		// is harmless.
		if (ldapGroupService.isInGroup(configuration, groupDn, userDn)) {
			return OperationResult.success();
		}

		LdapResult result = ldapGroupService.addUserToGroup(configuration, groupDn, userDn);
		return OperationResult.from(result);
	}

	public OperationResult removeUserFrom(Configuration configuration, String userDn, String groupDn) {
		// If the user is not a member, this returns success without a directory write, mirroring
		// addUserToGroup.
		if (!ldapGroupService.isInGroup(configuration, groupDn, userDn)) {
			return OperationResult.success();
		}

		LdapResult result = ldapGroupService.removeUserFromGroup(configuration, groupDn, userDn);
		return OperationResult.from(result);
	}

}
