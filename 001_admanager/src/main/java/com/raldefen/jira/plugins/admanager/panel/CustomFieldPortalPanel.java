/*
 * Builds the template context for an issue panel that lists AD-backed custom field values.
 * getContextMap checks the plugin license, then walks every AD custom field, resolves its
 * configuration for the issue taken from the context, and asks CustomFieldService for that field's
 * LDAP attributes rendered through the HTML converter with display names. Each result gets the
 * custom field's name, and only results marked to show in SD are kept; the list goes to the
 * template under the single key "result".
 */
package com.raldefen.jira.plugins.admanager.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.HtmlLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.customfield.CustomFieldService;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributesDTO;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldPortalPanel extends ADAbstractUserProfilePanel {

    private final PluginLicenseManager licenseManager;
    private final CustomFieldService customFieldService;
    private final HtmlLdapAttributeValueConverter valueConverter;

    @Inject
    public CustomFieldPortalPanel(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                  @ComponentImport PluginLicenseManager licenseManager,
                                  CustomFieldService customFieldService,
                                  HtmlLdapAttributeValueConverter valueConverter) {
        super(jiraAuthenticationContext);
        this.licenseManager = licenseManager;
        this.customFieldService = customFieldService;
        this.valueConverter = valueConverter;
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        Map<String, Object> params = new HashMap<>();
        // With an invalid license the map comes back empty, so the template sees no "result" key
        // at all rather than an empty list.
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return params;
        }
        Issue currentIssue = (Issue) context.get("issue");
        // Fields with no configuration relevant to this issue drop out at the nonNull filter, and
        // fields for which the service returns nothing drop out at the isPresent filter; the list
        // keeps the order that getAllADCustomfields returns.
        List<CustomFieldAttributesDTO> result = CustomFieldUtils.getAllADCustomfields().stream()
                .map(cf -> cf.getRelevantConfig(currentIssue))
                .filter(Objects::nonNull)
                .map(fieldConfig -> getAdAttributes(currentIssue, fieldConfig))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(CustomFieldAttributesDTO::isShowInSd)
                .collect(Collectors.toList());
        params.put("result", result);
        return params;
    }

    /**
     * The DTO's name is overwritten with the custom field's own name, and this happens before the
     * showInSd filter in getContextMap runs.
     */
    private Optional<CustomFieldAttributesDTO> getAdAttributes(Issue currentIssue, FieldConfig fieldConfig) {
        Optional<CustomFieldAttributesDTO> adAttributes = customFieldService.getLdapAttributes(
                fieldConfig, currentIssue, valueConverter::convertWithDisplayName);
        adAttributes.ifPresent(attrs -> {
            CustomField customField = fieldConfig.getCustomField();
            attrs.setName(customField.getName());
        });
        return adAttributes;
    }

    @Override
    public String getId() {
        // Shares this id with UserAdAttributesPanel.
        return "ldap-sync-fragment";
    }
}
