/*
 * Declares how custom field configurations are stored and read: two writes marked @Transactional,
 * and lookups by numeric id or by the pair of custom field id and field config id.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.repository;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;

import java.util.Optional;

public interface CustomFieldConfigurationRepository {

	@Transactional
	CustomFieldConfiguration createConfiguration(CustomFieldConfiguration entity);

	@Transactional
	CustomFieldConfiguration createOrUpdateConfiguration(CustomFieldConfiguration entity);

	Optional<CustomFieldConfiguration> getConfiguration(int id);

	Optional<CustomFieldConfiguration> getConfiguration(Long cfId, Long fieldConfigId);

}
