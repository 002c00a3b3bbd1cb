/*
 * Pulls group entries from LDAP for one connection configuration and stores them with their
 * configured field values. The search uses the configuration's group filter and asks for every
 * configured group field plus the group-name attribute. Each entry with that name attribute and a
 * non-blank DN is upserted as a Group. Every configured field's values are then written for that
 * group, and fields holding users are first resolved through UserAttributeSynchronizationService.
 * An AttributeProcessedEvent follows every entry, skipped or not, so progress counters advance
 * once per entry. An LdapException becomes a failure result carrying the exception.
 */
package com.raldefen.jira.plugins.admanager.synchronization.group;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.repository.GroupAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.GroupRepository;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttributes;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults;
import com.raldefen.jira.plugins.admanager.synchronization.attributes.UserAttributeSynchronizationService;
import com.raldefen.jira.plugins.admanager.synchronization.event.AttributeProcessedEvent;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class GroupsSynchronizationServiceImpl implements GroupsSynchronizationService {

	private static final AdLogger log = AdLoggerFactory.getLogger(GroupsSynchronizationServiceImpl.class);

	@ComponentImport
	private final EventPublisher eventPublisher;
	private final GroupAttributeRepository groupAttributeRepository;
	private final GroupRepository groupRepository;
	private final LdapConnectionService ldapConnectionService;
	private final UserAttributeSynchronizationService userAttributeSynchronizationService;

	@Override
	public SynchronizationResult synchronizeGroupsAttributes(Configuration configuration) {
		log.info("Groups Sync: Start synchronizing groups in connection {}", configuration.getName());
		// Built before the try block, so this list is ready before the LDAP search begins.
		List<String> attributes = getSearchedAttributes(configuration);
		try {
			log.info("Groups Sync: Retrieving data from ldap for connection {}", configuration.getName());
			// The stream is fully collected before any group is written. The count logged after
			// the loop is therefore the number of returned entries, including skipped ones.
			List<LdapSearchResultEntry> resultEntries = ldapConnectionService
				.search(configuration, configuration.getGroupFilter(), attributes)
				.collect(Collectors.toList());
			log.info("Groups Sync: Updating groups data for connection {}", configuration.getName());
			resultEntries.forEach(searchResultEntry -> synchronizeGroupAttributes(configuration, searchResultEntry));
			log.info("Groups Sync: End synchronizing groups in connection {}, groups data count result: {}", configuration.getName(), resultEntries.size());
			return SynchronizationResults.SYNCHRONIZATION_SUCCESS;
		} catch (LdapException e) {
			log.error("Groups Sync: End synchronizing groups in connection {} with error {}", configuration.getName(), e);
			log.debug(configuration, "Groups Sync:", e);
			// The failure result keeps the LdapException as its cause so callers can report it.
			return SynchronizationResults.SYNCHRONIZATION_FAILURE.withCause(e);
		}
	}

	/**
	 * Maps each group field to its AD name, then appends the group-name attribute so every entry
	 * can be named. For example, fields "description" and "member" with name attribute "cn" give
	 * [description, member, cn]. If the name attribute is also a configured field, it appears
	 * twice.
	 */
	private List<String> getSearchedAttributes(Configuration configuration) {
		List<String> attributes = configuration.getGroupFields().stream()
			.map(GroupField::getNameInAd)
			.collect(Collectors.toList());
		attributes.add(configuration.getGroupAttributeName());
		return attributes;
	}

	/**
	 * Entries without the name attribute or with a blank DN write nothing, but they still publish
	 * the event below.
	 */
	private void synchronizeGroupAttributes(Configuration configuration, LdapSearchResultEntry searchResultEntry) {
		LdapAttributes attributes = searchResultEntry.getAttributes();
		String groupNameField = configuration.getGroupAttributeName();
		String groupDn = searchResultEntry.getDn();

		if (attributes.hasAttribute(groupNameField) && StringUtils.isNotBlank(groupDn)) {
			LdapAttribute groupName = attributes.getAttribute(groupNameField);
			Group group = createGroupEntity(configuration, groupDn, groupName);
			synchronizeAttributes(configuration, attributes, group);
		}
		// Published outside the if block so that every returned entry moves the progress counter
		// by one. A run of 250 entries therefore yields 250 increments.
		eventPublisher.publish(new AttributeProcessedEvent(configuration.getId()));
	}

	/**
	 * The group returned by createOrUpdateGroup, not the prepared one, supplies the id that
	 * synchronizeAttributes uses as the key for attribute rows.
	 */
	private Group createGroupEntity(Configuration configuration, String groupDn, LdapAttribute groupName) {
		Group group = prepareGroupEntity(configuration, groupDn, groupName);
		return groupRepository.createOrUpdateGroup(group);
	}

	private Group prepareGroupEntity(Configuration configuration, String groupDn, LdapAttribute groupName) {
		return Group.builder()
			.configurationId(configuration.getId())
			.groupName(groupName.getValue())
			.groupDn(groupDn)
			.build();
	}

	/**
	 * updateAttributes is called for every configured field, with an empty list when the entry
	 * lacks that attribute.
	 */
	private void synchronizeAttributes(Configuration configuration, LdapAttributes attributes, Group group) {
		configuration.getGroupFields()
			.forEach(field -> {
				List<String> values = getAttribute(configuration, attributes, field);
				groupAttributeRepository.updateAttributes(group.getId(), field.getId(), values);
			});
	}

	/**
	 * Looks up the field's AD attribute. For user fields, the attribute is replaced by the result
	 * of getUsersReferences before its values are taken. A missing attribute gives an empty list
	 * rather than null.
	 */
	private List<String> getAttribute(Configuration configuration, LdapAttributes attributes, GroupField field) {
		return attributes.findAttribute(field.getNameInAd())
			.map(attribute -> {
				log.trace(configuration, "Group Attribute Sync: checking: {}, ({}), got: {}", field.getNameInAd(), field.getNameInJira(), attribute);
				return field.containsUser()
					? userAttributeSynchronizationService.getUsersReferences(configuration, attribute)
					: attribute;
			})
			.map(LdapAttribute::getValues)
			.orElse(Collections.emptyList());
	}
}
