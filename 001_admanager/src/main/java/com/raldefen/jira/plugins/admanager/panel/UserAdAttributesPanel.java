/*
 * Prepares the context for a user profile panel that shows a user's stored AD attribute values,
 * grouped by enabled connection configuration. getContextMap resolves the profile user and the
 * viewing user from the context and starts from the base Velocity params. When the license is
 * valid and both users are known, it adds the enabled configurations and the panel itself as
 * "action". The template then calls getAttributesMap for each configuration. That method reads the
 * fields visible on the panel, loads each field's stored attributes for the user from
 * UserAttributeRepository and formats them into display strings.
 */
package com.raldefen.jira.plugins.admanager.panel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.HtmlLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
public class UserAdAttributesPanel extends ADAbstractUserProfilePanel {

    private final PluginLicenseManager licenseManager;
    private final ConfigurationRepository configurationRepository;
    private final UserFieldService userFieldService;
    private final UserAttributeRepository userAttributeRepository;
    private final HtmlLdapAttributeValueConverter valueConverter;

    @Inject
    public UserAdAttributesPanel(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                 @ComponentImport PluginLicenseManager licenseManager,
                                 ConfigurationRepository configurationRepository,
                                 UserFieldService userFieldService,
                                 UserAttributeRepository userAttributeRepository,
                                 HtmlLdapAttributeValueConverter valueConverter) {
        super(jiraAuthenticationContext);
        this.licenseManager = licenseManager;
        this.configurationRepository = configurationRepository;
        this.userFieldService = userFieldService;
        this.userAttributeRepository = userAttributeRepository;
        this.valueConverter = valueConverter;
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        ApplicationUser profileUser = getProfileUser(context);
        ApplicationUser currentUser = getCurrentUser(context);
        // The base params are built before the license check, so the license-error branch still
        // returns them, with only "licenseError" added.
        Map<String, Object> params = createVelocityParams(profileUser, currentUser);
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            params.put("licenseError", LicenseUtils.getLicenseError(licenseManager));
            return params;
        }
        // If either user could not be resolved, the params go back without configurations or
        // "action", so the template has nothing to render attributes from.
        if (profileUser != null && currentUser != null) {
            List<Configuration> configurations = configurationRepository.getEnabledConfigurations();
            // Passing the panel itself lets the template call the public getAttributesMap for each
            // configuration and user.
            params.put("action", this);
            params.put("configurations", configurations);
            params.put("panelId", getId());
        }
        return params;
    }

    /**
     * Fields come in the order returned by getVisibleOnPanel for the configuration's field order,
     * and the LinkedHashMap keeps that order. Fields whose formatted value is the empty string are
     * dropped. If the same field appears twice, the merge function keeps the later value while the
     * key stays at its first position.
     */
    public Map<UserField, Object> getAttributesMap(Configuration conf, ApplicationUser au) {
        return userFieldService.getVisibleOnPanel(conf.getId(), conf.getFieldOrder()).stream()
                .map(field -> toFieldWithAttributes(au, field))
                .filter(pair -> !pair.getValue().isEmpty())
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (x, y) -> y, LinkedHashMap::new));
    }

    /**
     * Accepts an ApplicationUser under "profileUser"; any other value is cast to a Crowd User and
     * converted with ApplicationUsers.from.
     */
    private ApplicationUser getProfileUser(Map<String, Object> context) {
        Object profileUserObject = context.get("profileUser");
        ApplicationUser profileUser;
        if (profileUserObject instanceof ApplicationUser) {
            profileUser = (ApplicationUser) profileUserObject;
        } else {
            profileUser = ApplicationUsers.from((User) profileUserObject);
        }
        return profileUser;
    }

    /**
     * Unlike the profile user, only an ApplicationUser is accepted here; any other value,
     * including a missing one, yields null.
     */
    private ApplicationUser getCurrentUser(Map<String, Object> context) {
        ApplicationUser currentUser = null;
        Object currentUserObject = context.get("currentUser");
        if (currentUserObject instanceof ApplicationUser) {
            currentUser = (ApplicationUser) currentUserObject;
        }
        return currentUser;
    }

    /**
     * Attributes are looked up by field id and user key and converted with the plain convert
     * method, whereas the issue panel uses convertWithDisplayName. Multiple values are combined by
     * UserAttributeValuesCollector.joinValuesWithSpace.
     */
    private Pair<UserField, String> toFieldWithAttributes(ApplicationUser au, UserField field) {
        List<UserAttribute> userAttr = userAttributeRepository.getAttributes(field.getId(), au.getKey());
        String formatted =
                AttributeValuesFormatter.formatValues(field, userAttr, valueConverter::convert, UserAttributeValuesCollector::joinValuesWithSpace);
        return new ImmutablePair<>(field, formatted);
    }

    @Override
    public String getId() {
        // Shares this id with CustomFieldPortalPanel.
        return "ldap-sync-fragment";
    }
}
