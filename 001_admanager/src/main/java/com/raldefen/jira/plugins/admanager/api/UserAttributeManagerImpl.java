/*
 * Exported read service for user fields and synced user attribute values. Overloads that take a
 * user key or name first resolve an ApplicationUser through UserUtils and then delegate to the
 * matching ApplicationUser overload. That overload applies the license check and argument
 * validation, then passes user.getKey() to the private do-methods. Connection-name overloads look
 * up the configuration and re-enter the id-based public method. Attribute maps come from a lazily
 * built UserAttributesCollector, and single-attribute strings go through AttributeValuesFormatter
 * with the injected value converter.
 */
package com.raldefen.jira.plugins.admanager.api;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.raldefen.jira.plugins.admanager.api.dto.UserFieldDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = {@Inject})
@ExportAsService({UserAttributeManager.class})
public class UserAttributeManagerImpl implements UserAttributeManager {

    private final UserAttributeRepository userAttributeRepository;
    private final UserFieldRepository userFieldRepository;
    private final ConfigurationRepository configurationRepository;
    private final StringLdapAttributeValueConverter valueConverter;
    // Lombok's lazy getter builds the collector on the first getMapCollector() call, after
    // valueConverter has been injected, and caches it. The field itself holds a wrapper, so code
    // must read the collector only through the getter.
    @Getter(lazy = true)
    private final UserAttributesCollector<String, String> mapCollector = UserAttributesCollector.buildStringMapCollector(valueConverter);

    @Override
    public UserFieldDTO getField(Integer id) {
        return LicenseUtils.isLicenseValid() && id != null
                ? doGetField(id)
                : null;
    }

    @Override
    public UserFieldDTO getField(Integer connectionId, String fieldNameInAD) {
        return LicenseUtils.isLicenseValid() && connectionId != null && StringUtils.isNotBlank(fieldNameInAD)
                ? doGetField(connectionId, fieldNameInAD)
                : null;
    }

    @Override
    public UserFieldDTO getField(String connectionName, String fieldNameInAD) {
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(connectionName) && StringUtils.isNotBlank(fieldNameInAD)
                ? doGetField(connectionName, fieldNameInAD)
                : null;
    }

    @Override
    public Map<String, String> getAttributes(String userKeyOrName, Integer connId) {
        // The user lookup runs before the delegate's license check, so it happens even when the
        // license is invalid. An unknown or blank name becomes null and yields an empty map.
        ApplicationUser user = getUser(userKeyOrName);
        return getAttributes(user, connId);
    }

    @Override
    public Map<String, String> getAttributes(ApplicationUser user, Integer connId) {
        // Attributes are queried by the user's key rather than the string passed in, so a user's
        // name and key return the same data.
        return LicenseUtils.isLicenseValid() && user != null && connId != null
                ? doGetAttributes(user.getKey(), connId)
                : Collections.emptyMap();
    }

    @Override
    public Map<String, String> getAttributes(String userKeyOrName, String connName) {
        ApplicationUser user = getUser(userKeyOrName);
        return getAttributes(user, connName);
    }

    @Override
    public Map<String, String> getAttributes(ApplicationUser user, String connName) {
        return LicenseUtils.isLicenseValid() && user != null && StringUtils.isNotBlank(connName)
                ? doGetAttributes(user.getKey(), connName)
                : Collections.emptyMap();
    }

    @Override
    public String getAttribute(String userKeyOrName, Integer fieldId) {
        ApplicationUser user = getUser(userKeyOrName);
        return getAttribute(user, fieldId);
    }

    @Override
    public String getAttribute(ApplicationUser user, Integer fieldId) {
        return LicenseUtils.isLicenseValid() && user != null && fieldId != null
                ? doGetAttribute(user.getKey(), fieldId)
                : "";
    }

    @Override
    public String getAttribute(String userKeyOrName, Integer connId, String fieldNameInJira) {
        ApplicationUser user = getUser(userKeyOrName);
        return getAttribute(user, connId, fieldNameInJira);
    }

    @Override
    public String getAttribute(ApplicationUser user, Integer connId, String fieldNameInJira) {
        // Null ids and null or blank field names return an empty string without touching the
        // repositories.
        return LicenseUtils.isLicenseValid() && user != null && connId != null && StringUtils.isNotBlank(fieldNameInJira)
                ? doGetAttribute(user.getKey(), connId, fieldNameInJira)
                : "";
    }

    @Override
    public String getAttribute(String userKeyOrName, String connectionName, String fieldNameInJira) {
        ApplicationUser user = getUser(userKeyOrName);
        return getAttribute(user, connectionName, fieldNameInJira);
    }

    @Override
    public String getAttribute(ApplicationUser user, String connName, String fieldNameInJira) {
        return LicenseUtils.isLicenseValid() && user != null && StringUtils.isNotBlank(connName) && StringUtils.isNotBlank(fieldNameInJira)
                ? doGetAttribute(user, connName, fieldNameInJira)
                : "";

    }

    // Blank input skips the lookup. Otherwise UserUtils matches either a user name or a key, and
    // no match gives null.
    private ApplicationUser getUser(String userKeyOrName) {
        return StringUtils.isNotBlank(userKeyOrName)
                ? UserUtils.getUserByNameOrKey(userKeyOrName).orElse(null)
                : null;
    }

    private UserFieldDTO doGetField(int id) {
        return userFieldRepository.getField(id)
                .map(Mappers::toFieldDTO)
                .orElse(null);
    }

    private UserFieldDTO doGetField(int connectionId, String fieldNameInAD) {
        return userFieldRepository.getFieldByNameInAd(connectionId, fieldNameInAD)
                .map(Mappers::toFieldDTO)
                .orElse(null);
    }

    private UserFieldDTO doGetField(String connectionName, String fieldNameInAD) {
        // flatMap turns both a missing configuration and a missing field into an empty Optional,
        // which ends in null.
        return configurationRepository.getConfiguration(connectionName)
                .map(Configuration::getId)
                .flatMap(connectionId -> userFieldRepository.getFieldByNameInAd(connectionId, fieldNameInAD))
                .map(Mappers::toFieldDTO)
                .orElse(null);
    }


    private Map<String, String> doGetAttributes(String userKey, int connectionId) {
        List<UserAttribute> userAttributes = userAttributeRepository.getAttributesForConnection(connectionId, userKey);
        // The shared collector does all the work of turning raw rows into the map keyed by Jira
        // field name.
        return getMapCollector().toMap(userAttributes);
    }

    // Receives the user key from the public method and re-enters getAttributes(String, Integer),
    // which resolves the user again from that key and repeats the license check. An unknown
    // connection name gives an empty map.
    private Map<String, String> doGetAttributes(String userKeyOrName, String connectionName) {
        return configurationRepository.getConfiguration(connectionName)
                .map(configuration -> getAttributes(userKeyOrName, configuration.getId()))
                .orElse(Collections.emptyMap());
    }

    // The field is loaded first because the formatter needs the field itself, not only its id. An
    // unknown field id gives an empty string without querying attributes.
    private String doGetAttribute(String userKey, int fieldId) {
        return userFieldRepository.getField(fieldId)
                .map(field -> getAttributesString(userKey, field))
                .orElse("");
    }

    // Looks the field up by its Jira name within the connection, whereas getField matches on the
    // Active Directory name.
    private String doGetAttribute(String userKey, int connectionId, String fieldNameInJira) {
        return userFieldRepository.getFieldByNameInJira(connectionId, fieldNameInJira)
                .map(field -> getAttributesString(userKey, field))
                .orElse("");
    }

    // Loads this user's rows for the field, and AttributeValuesFormatter turns each value into a
    // string with convertToStringWithKey and merges the results with joinValues.
    private String getAttributesString(String userKey, UserField field) {
        List<UserAttribute> userAttrs = userAttributeRepository.getAttributes(field.getId(), userKey);
        return AttributeValuesFormatter.formatValues(field, userAttrs, valueConverter::convertToStringWithKey, UserAttributeValuesCollector::joinValues);
    }

    // Re-enters the public ApplicationUser overload with the configuration id, so the license and
    // argument checks run twice. An unknown connection name gives an empty string.
    private String doGetAttribute(ApplicationUser user, String connectionName, String fieldNameInJira) {
        return configurationRepository.getConfiguration(connectionName)
                .map(configuration -> getAttribute(user, configuration.getId(), fieldNameInJira))
                .orElse("");
    }

}
