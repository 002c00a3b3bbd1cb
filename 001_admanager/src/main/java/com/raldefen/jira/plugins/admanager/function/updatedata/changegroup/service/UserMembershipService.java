/*
 * Shared steps for the membership services: the no-users reason, connection lookup by id, and
 * resolution of target group names. getConnection and getGroups return Optional, so subclasses map
 * over the success case and supply their own failure message otherwise. Group names come from the
 * config's static name when isStaticNameSelected holds; otherwise they come from a multi-group or
 * text custom field on the issue. A missing field or an unsupported field type gives an empty list
 * rather than an error.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.UserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class UserMembershipService {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserMembershipService.class);

    protected final CustomFieldManager customFieldManager;
    protected final ConfigurationRepository configurationRepository;

    protected String getNoUsersFailReason(UserMembershipFunctionConfig config) {
        // For example, a getUserFrom of "Assignee" on issue ABC-1 gives "Could not update
        // property. No Assignee for issue: ABC-1".
        final String reason = String.format("No %s for issue: %s", config.getUserFrom(), config.getIssueKey());
        log.info("Active Directory Attributes Sync - UserMembershipService: " + reason);
        return "Could not update property. " + reason;
    }

    protected Optional<Configuration> getConnection(Integer connectionId) {
        // A null id short-circuits to empty without a repository call, yet still logs the warning
        // below.
        final Optional<Configuration> configuration = connectionId == null ? Optional.empty()
                : configurationRepository.getConfiguration(connectionId);
        if (!configuration.isPresent()) {
            log.warn("Active Directory Attributes Sync - UserMembershipService: " +
                    "Connection with Id: {} doesn't exists", connectionId);
        }
        return configuration;
    }

    protected Optional<List<String>> getGroups(Configuration conn, UserMembershipFunctionConfig config) {
        // Only the connection's synchronize-group flag decides the empty Optional; an empty group
        // list is still returned as present.
        if (!conn.isSynchronizeGroup()) {
            log.error("Active Directory Attributes Sync - UserMembershipService: " +
                    "Groups in connection with Id: {}  haven't been synchronized.", conn.getId());
            return Optional.empty();
        }
        return Optional.of(getGroupsList(config));
    }

    protected String getGroupsNotSynchronizedMessage(Configuration con) {
        return "Groups in connection: " + con.getName() + " haven't been synchronized.";
    }

    private List<String> getGroupsList(UserMembershipFunctionConfig config) {
        // The static name uses the same comma or semicolon splitting as a text custom field.
        return config.isStaticNameSelected() ? getGroupsFromString(config.getGroupStaticName()) :
                getGroupsByCustomField(config.getIssue(), config.getGroupSelect());
    }

    private List<String> getGroupsByCustomField(Issue issue, String groupSelect) {
        // groupSelect is used as the custom field id; an unknown id is logged and treated as no
        // groups.
        final CustomField cf = customFieldManager.getCustomFieldObject(groupSelect);
        if (cf == null) {
            log.error("Active Directory Attributes Sync - UserMembershipService: " +
                    "Custom field with Id: " + groupSelect + " doesn't exists");
            return Collections.emptyList();
        }

        final CustomFieldType<?, ?> cfType = cf.getCustomFieldType();
        // Multi-group fields hold Group objects and text fields hold a delimited string, so each
        // type needs its own reader.
        if (cfType instanceof MultiGroupCFType) {
            return getGroupsFromGroupsCustomfield(issue, cf);
        }
        if (cfType instanceof GenericTextCFType) {
            return getGroupsFromTextField(issue, cf);
        }

        // Any other field type yields no groups, without a log entry.
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private List<String> getGroupsFromGroupsCustomfield(Issue issue, CustomField cf) {
        // A multi-group field with no value returns null, which becomes an empty list.
        final List<Group> groups = (List<Group>) issue.getCustomFieldValue(cf);
        if (groups != null) {
            return groups.stream().map(Group::getName).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private List<String> getGroupsFromTextField(Issue issue, CustomField cf) {
        final String text = (String) issue.getCustomFieldValue(cf);
        return getGroupsFromString(text);
    }

    // Group names are separated by commas or semicolons
    private List<String> getGroupsFromString(String text) {
        // Null or empty text gives no groups; "g1,g2;g3" gives [g1, g2, g3]. The split result is a
        // fixed-size list.
        return text != null && text.length() > 0 ?
                Arrays.asList(text.split("[,;]")) : Collections.emptyList();
    }

}
