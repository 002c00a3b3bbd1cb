/*
 * Exported read service for group fields and synced group attribute values. Each public method
 * gates on license validity and on null or blank arguments, returning null, an empty map or an
 * empty string when the gate fails. Otherwise it delegates to a private do-method that queries
 * GroupFieldRepository, GroupAttributeRepository or ConfigurationRepository. Name-based overloads
 * resolve the connection name to its id through ConfigurationRepository and then reuse the
 * id-based path. Several stored values for one field are merged into one string by
 * UserAttributeValuesCollector.
 */
package com.raldefen.jira.plugins.admanager.api;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.raldefen.jira.plugins.admanager.api.dto.GroupFieldDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.entity.GroupAttribute;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.repository.GroupAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = {@Inject})
@ExportAsService(GroupAttributeManager.class)
public class GroupAttributeManagerImpl implements GroupAttributeManager {

    private final GroupFieldRepository groupFieldRepository;
    private final GroupAttributeRepository groupAttributeRepository;
    private final ConfigurationRepository configurationRepository;

    @Override
    public GroupFieldDTO getField(Integer id) {
        return LicenseUtils.isLicenseValid() && id != null
                ? doGetField(id)
                : null;
    }

    @Override
    public GroupFieldDTO getField(Integer connectionId, String fieldNameInAd) {
        return LicenseUtils.isLicenseValid() && connectionId != null && StringUtils.isNotBlank(fieldNameInAd)
                ? doGetField(connectionId, fieldNameInAd)
                : null;
    }

    @Override
    public GroupFieldDTO getField(String connectionName, String fieldNameInAd) {
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(connectionName) && StringUtils.isNotBlank(fieldNameInAd)
                ? doGetField(connectionName, fieldNameInAd)
                : null;
    }

    @Override
    public Map<String, String> getAttributes(String groupName, Integer connectionId) {
        // A failed gate returns the immutable Collections.emptyMap(), while success returns the
        // map built by groupingBy, so callers should not rely on being able to modify the result.
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(groupName) && connectionId != null
                ? doGetAttributes(groupName, connectionId)
                : Collections.emptyMap();
    }

    @Override
    public Map<String, String> getAttributes(String groupName, String connectionName) {
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(connectionName)
                ? doGetAttributes(groupName, connectionName)
                : Collections.emptyMap();
    }

    @Override
    public String getAttribute(String groupName, Integer fieldId) {
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(groupName) && fieldId != null
                ? doGetAttribute(groupName, fieldId)
                : "";
    }

    @Override
    public String getAttribute(String groupName, Integer connectionId, String fieldNameInJira) {
        // isNoneBlank with a single argument behaves like isNotBlank, so a blank Jira field name
        // returns an empty string here.
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(groupName) && connectionId != null && StringUtils.isNoneBlank(fieldNameInJira)
                ? doGetAttribute(groupName, connectionId, fieldNameInJira)
                : "";
    }

    @Override
    public String getAttribute(String groupName, String connectionName, String fieldNameInJira) {
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(groupName) && StringUtils.isNoneBlank(connectionName) && StringUtils.isNoneBlank(fieldNameInJira)
                ? doGetAttribute(groupName, connectionName, fieldNameInJira)
                : "";
    }


    private GroupFieldDTO doGetField(int id) {
        return groupFieldRepository.getField(id)
                .map(Mappers::toGroupFieldDTO)
                .orElse(null);
    }

    private GroupFieldDTO doGetField(int connectionId, String fieldNameInAd) {
        return groupFieldRepository.getField(connectionId, fieldNameInAd)
                .map(Mappers::toGroupFieldDTO)
                .orElse(null);
    }

    private GroupFieldDTO doGetField(String connectionName, String fieldNameInAd) {
        // An unknown connection name yields null. A known connection with no matching field also
        // yields null, because mapping to a null result leaves the Optional empty.
        return configurationRepository.getConfiguration(connectionName)
                .map(Configuration::getId)
                .map(connId -> doGetField(connId, fieldNameInAd))
                .orElse(null);
    }


    // Groups rows by their field's Jira name and joins each group's values. Example: rows (Dept,
    // A), (Dept, B) and (Site, X) give two entries, Dept with A and B joined by the collector, and
    // Site with X. Rows whose field is absent collect under the empty-string key. No rows give an
    // empty map.
    private Map<String, String> doGetAttributes(String groupName, int connectionId) {
        List<GroupAttribute> groupAttributes = groupAttributeRepository.getByGroupAndConnection(groupName, connectionId);
        // several values of the same field are joined into one entry
        return groupAttributes.stream().collect(Collectors.groupingBy(this::getFieldNameInJira,
                Collectors.mapping(GroupAttribute::getValue, UserAttributeValuesCollector.joinValuesCollector())));
    }

    // Re-enters the public getAttributes with the configuration id, so the license and argument
    // checks run a second time. An unknown connection name gives an empty map.
    private Map<String, String> doGetAttributes(String groupName, String connectionName) {
        return configurationRepository.getConfiguration(connectionName).map(configuration -> getAttributes(groupName, configuration.getId())).orElse(Collections.emptyMap());
    }


    // All values stored for this group and field id are joined by the same collector that builds
    // attribute maps.
    private String doGetAttribute(String groupName, int fieldId) {
        return groupAttributeRepository.getByGroupAndField(groupName, fieldId)
                .stream()
                .map(GroupAttribute::getValue)
                .collect(UserAttributeValuesCollector.joinValuesCollector());
    }

    private String doGetAttribute(String groupName, int connectionId, String fieldNameInJira) {
            return groupAttributeRepository.getByGroupAndField(groupName, connectionId, fieldNameInJira)
                    .stream()
                    .map(GroupAttribute::getValue)
                    .collect(UserAttributeValuesCollector.joinValuesCollector());
    }

    // Resolves the connection name to its id and re-enters the public id-based getAttribute, which
    // repeats the license check. An unknown name gives an empty string.
    private String doGetAttribute(String groupName, String connectionName, String fieldNameInJira) {
        return configurationRepository.getConfiguration(connectionName).map(configuration -> getAttribute(groupName, configuration.getId(), fieldNameInJira)).orElse("");
    }

    // An attribute without a field maps to an empty string, which doGetAttributes then uses as a
    // map key instead of dropping the row.
    private String getFieldNameInJira(GroupAttribute groupAttribute) {
        return groupAttribute.getField().map(GroupField::getNameInJira).orElse("");
    }
}
