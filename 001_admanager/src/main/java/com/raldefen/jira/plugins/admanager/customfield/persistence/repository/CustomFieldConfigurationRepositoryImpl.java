/*
 * Stores custom field configurations through a DAO and uses Mapper to convert between the entity
 * and the AdCfConf record. Creation asks the DAO for a new record, copies the entity onto it and
 * saves it. Create-or-update first looks up the record by custom field id and field config id, and
 * only creates one when none is found. Each create-or-update then publishes a CFConfigChangeEvent
 * for that pair.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.repository;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.customfield.CFConfigChangeEvent;
import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;
import com.raldefen.jira.plugins.admanager.customfield.persistence.dao.CustomFieldConfigurationDAO;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class CustomFieldConfigurationRepositoryImpl implements CustomFieldConfigurationRepository {

	@ComponentImport
	private final EventPublisher eventPublisher;

	private final CustomFieldConfigurationDAO dao;

	@Override
	public CustomFieldConfiguration createConfiguration(CustomFieldConfiguration entity) {
		AdCfConf adCfConf = dao.create();
		adCfConf = Mapper.mapToAO(entity, adCfConf);
		// The entity takes the id of the freshly created record before the save, so the returned
		// entity carries the id that getConfiguration(int) later looks up.
		entity.setId(adCfConf.getID());
		dao.save(adCfConf);
		return entity;
	}

	@Override
	public CustomFieldConfiguration createOrUpdateConfiguration(CustomFieldConfiguration entity) {
		// On the update path the result is rebuilt from the saved record, so it carries the stored
		// id; the incoming entity itself is not given that id.
		CustomFieldConfiguration configuration = dao
				.getByCfIdAndFieldConfigId(entity.getCfId(), entity.getFieldConfigId())
				.map(ao -> Mapper.mapToAO(entity, ao))
				.map(ao -> {
					dao.save(ao);
					return Mapper.mapToEntity(ao);
				})
				.orElseGet(() -> createConfiguration(entity));

		// Reached on both the update and the create path, after the record has been saved.
		eventPublisher.publish(new CFConfigChangeEvent(entity.getCfId(), entity.getFieldConfigId()));
		return configuration;
	}

	@Override
	public Optional<CustomFieldConfiguration> getConfiguration(int id) {
		return dao.get(id).map(Mapper::mapToEntity);
	}

	@Override
	public Optional<CustomFieldConfiguration> getConfiguration(Long cfId, Long fieldConfigId) {
		return dao.getByCfIdAndFieldConfigId(cfId, fieldConfigId).map(Mapper::mapToEntity);
	}

}
