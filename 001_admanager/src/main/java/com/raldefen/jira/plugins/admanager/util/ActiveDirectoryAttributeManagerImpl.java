/*
 * Gives other code read access to stored Active Directory connections, fields and user attribute
 * values, and is published as a service for that purpose. Each public method first checks the
 * plugin licence and returns null when it is not valid. It then returns null for null or empty
 * arguments, and after that resolves names to connection or field records through the DAOs.
 * Attribute values come from the attribute repository. A whole connection's rows are turned into a
 * map by a collector that is built lazily from the string converter. A single field's values are
 * formatted by AttributeValuesFormatter and joined. The String login parameters are looked up as
 * user keys.
 */
package com.raldefen.jira.plugins.admanager.util;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * ExportAsService publishes this bean under the interface so other plugins can call it. The Lombok
 * constructor injects every final field that has no initializer.
 */
@Component
@ExportAsService(ActiveDirectoryAttributeManager.class)
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class ActiveDirectoryAttributeManagerImpl implements ActiveDirectoryAttributeManager {

    private final ConfigurationDAO configurationDAO;

    private final UserFieldDAO userFieldDAO;

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    @ComponentImport
    private final UserManager userManager;

    private final UserAttributeRepository userAttributeRepository;

    private final UserFieldRepository userFieldRepository;

    private final StringLdapAttributeValueConverter valueConverter;

    // lazy = true defers the initializer to the first getMapCollector() call. An eager initializer
    // would run before the generated constructor assigns valueConverter, and would see null.
    @Getter(lazy = true)
    private final UserAttributesCollector<String, String> mapCollector =
            UserAttributesCollector.buildStringMapCollector(valueConverter);

    @Override
    public List<Configuration> getConnections() {
        // With an invalid licence even the full connection list is null, not empty.
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        return configurationDAO.getAll();
    }

    @Override
    public Configuration getConnection(Integer id) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (id == null) {
            return null;
        }
        // An unknown ID gives null through the empty Optional.
        return configurationDAO.get(id).orElse(null);
    }

    @Override
    public Configuration getConnection(String name) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        return configurationDAO.getByName(name).orElse(null);
    }

    @Override
    public FieldAd getField(Integer id) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (id == null) {
            return null;
        }
        return userFieldDAO.get(id).orElse(null);
    }

    @Override
    public FieldAd getField(Integer connId, String fieldNameInAD) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (connId == null) {
            return null;
        }
        if (fieldNameInAD == null) {
            return null;
        }
        return userFieldDAO.findOneByNameInAd(connId, fieldNameInAD).orElse(null);
    }

    @Override
    public FieldAd getField(String connName, String fieldNameInAD) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (connName == null) {
            return null;
        }
        if (fieldNameInAD == null) {
            return null;
        }

        // The field is looked up by the connection's ID, so an unknown connection name yields null
        // without querying fields.
        Optional<Configuration> conf = configurationDAO.getByName(connName);
        if (conf.isPresent()) {
            return userFieldDAO.findOneByNameInAd(conf.get().getID(), fieldNameInAD).orElse(null);
        }

        return null;
    }

    @Override
    public Map<String, String> getUserAttributes(String userLogin, Integer connId) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (StringUtils.isEmpty(userLogin) || connId == null) {
            return null;
        }

        // The login is looked up as a user key and the user must exist, though the attribute query
        // below uses the same string rather than the resolved user.
        ApplicationUser au = userManager.getUserByKey(userLogin);
        if (au == null) {
            return null;
        }

        List<UserAttribute> attributes = userAttributeRepository.getAttributesForConnection(connId, userLogin);
        // No stored attributes gives null rather than an empty map, here and in the other map
        // overloads.
        if (attributes.isEmpty()) {
            return null;
        }

        return copyFromUserAttrsToMap(attributes);
    }

    @Override
    public Map<String, String> getUserAttributes(String userLogin, String connName) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (StringUtils.isEmpty(userLogin) || StringUtils.isEmpty(connName)) {
            return null;
        }

        // Both lookups run before either result is checked; a missing user or connection gives
        // null.
        ApplicationUser au = userManager.getUserByKey(userLogin);
        Configuration conf = configurationDAO.getByName(connName).orElse(null);
        if (au == null || conf == null) {
            return null;
        }

        List<UserAttribute> attributes = userAttributeRepository.getAttributesForConnection(conf.getID(), userLogin);
        if (attributes.isEmpty()) {
            return null;
        }

        return copyFromUserAttrsToMap(attributes);
    }

    @Override
    public Map<String, String> getUserAttributes(ApplicationUser user, Integer connId) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (user == null || connId == null) {
            return null;
        }

        List<UserAttribute> attributes = userAttributeRepository.getAttributesForConnection(connId, user.getKey());
        if (attributes.isEmpty()) {
            return null;
        }

        return copyFromUserAttrsToMap(attributes);
    }

    @Override
    public Map<String, String> getUserAttributes(ApplicationUser user, String connName) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (user == null || StringUtils.isEmpty(connName)) {
            return null;
        }

        // A lambda returning null makes the Optional empty, so a missing connection and missing
        // attributes both end in null.
        return configurationDAO.getByName(connName)
                .map(conf -> {
                    List<UserAttribute> attributes = userAttributeRepository.getAttributesForConnection(conf.getID(), user.getKey());
                    if (!attributes.isEmpty()) {
                        return copyFromUserAttrsToMap(attributes);
                    }
                    return null;
                })
                .orElse(null);
    }

    @Override
    public String getUserAttribute(String userLogin, Integer fieldId) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (fieldId == null || StringUtils.isEmpty(userLogin)) {
            return null;
        }

        ApplicationUser au = userManager.getUserByKey(userLogin);
        if (au == null) {
            return null;
        }

        // An Integer argument selects the Integer overload, which resolves the field through the
        // DAO and gives null for an unknown field ID.
        return getAttributeAsString(au, fieldId);
    }

    @Override
    public String getUserAttribute(ApplicationUser user, Integer fieldId) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (fieldId == null || user == null) {
            return null;
        }

        return getAttributeAsString(user, fieldId);
    }

    @Override
    public String getUserAttribute(String userLogin, Integer connId, String fieldNameInJira) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (connId == null || StringUtils.isEmpty(userLogin) || StringUtils.isEmpty(fieldNameInJira)) {
            return null;
        }

        ApplicationUser au = userManager.getUserByKey(userLogin);
        if (au == null) {
            return null;
        }

        // An unknown Jira field name here yields an empty string, not null.
        return getAttributeAsString(connId, au, fieldNameInJira);
    }

    @Override
    public String getUserAttribute(ApplicationUser user, Integer connId, String fieldNameInJira) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (user == null || connId == null || StringUtils.isEmpty(fieldNameInJira)) {
            return null;
        }

        return getAttributeAsString(connId, user, fieldNameInJira);
    }

    @Override
    public String getUserAttribute(String userLogin, String connName, String fieldNameInJira) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (StringUtils.isEmpty(userLogin) || StringUtils.isEmpty(connName) || StringUtils.isEmpty(fieldNameInJira)) {
            return null;
        }

        ApplicationUser au = userManager.getUserByKey(userLogin);
        Configuration conf = configurationDAO.getByName(connName).orElse(null);
        if (au == null || conf == null) {
            return null;
        }

        // conf.getID() is boxed to reach the connection-ID overload, which returns an empty string
        // when the field is not found.
        return getAttributeAsString(Integer.valueOf(conf.getID()), au, fieldNameInJira);
    }

    @Override
    public String getUserAttribute(ApplicationUser user, String connName, String fieldNameInJira) {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return null;
        }
        if (user == null || StringUtils.isEmpty(connName) || StringUtils.isEmpty(fieldNameInJira)) {
            return null;
        }

        // Connection and field are resolved through the DAOs, so an unknown connection or Jira
        // field name gives null here. The overloads taking a connection ID give an empty string
        // instead.
        return configurationDAO.getByName(connName)
                .flatMap(conf -> userFieldDAO.findOneByNameInJira(conf.getID(), fieldNameInJira))
                .map(field -> getAttributeAsString(user, field.getID()))
                .orElse(null);
    }

    // Loads the AD field record; a missing record gives null.
    private String getAttributeAsString(ApplicationUser au, Integer fieldId) {
        return userFieldDAO.get(fieldId)
                .map(fieldAd -> getAttributeAsString(au, fieldAd))
                .orElse(null);
    }

    // Only fields attached to a connection are read, and a field without one yields null. The
    // field's int ID then goes to the overload that reloads the field through the repository.
    private String getAttributeAsString(ApplicationUser au, FieldAd fieldAd) {
        Configuration conf = fieldAd.getConfiguration();
        return conf != null
                ? getAttributeAsString(au, fieldAd.getID())
                : null;
    }

    // Finds the field by its Jira name within the connection; no match gives an empty string.
    private String getAttributeAsString(Integer connId, ApplicationUser au, String fieldNameInJira) {
        return userFieldRepository.getFieldByNameInJira(connId, fieldNameInJira)
                .map(field -> getAttributeAsString(au, field))
                .orElse("");
    }

    // An unknown ID in the repository gives an empty string.
    private String getAttributeAsString(ApplicationUser au, int fieldId) {
        return userFieldRepository.getField(fieldId)
                .map(field -> getAttributeAsString(au, field))
                .orElse("");
    }

    // Reads every stored value for this field and user key, converts each to a string together
    // with its key, and joins them; the formatting rules belong to AttributeValuesFormatter.
    private String getAttributeAsString(ApplicationUser au, UserField field) {
        List<UserAttribute> attrs = userAttributeRepository.getAttributes(field.getId(), au.getKey());
        return AttributeValuesFormatter.formatValues(field, attrs,
                valueConverter::convertToStringWithKey, UserAttributeValuesCollector::joinValues);
    }

    // Goes through the lazy getter so the collector exists before use; calling the field directly
    // could skip its construction.
    private Map<String, String> copyFromUserAttrsToMap(List<UserAttribute> userAttrs) {
        return getMapCollector().toMap(userAttrs);
    }
}
