/*
 * Holds one mapping of an AD attribute to a Jira-side name, with flags for sorting and for showing
 * it on a panel or on hover, plus the field type. The owning Configuration is fetched from the
 * repository on the first getConfiguration call and then cached; that call throws
 * MissingConfigurationException when no configuration matches configurationId. Excluding it from
 * equals, hashCode and toString keeps those methods from triggering the lookup.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Field of an Active Directory connection mapped to a Jira user property.
 * The configuration is loaded lazily on first access and is not part of equals/hashCode.
 */
@Data
@Builder
public class UserField {
    private int id;
    private int configurationId;
    private String nameInAd;
    private String nameInJira;
    private String description;
    private String selectCfId;
    /**
     * Builder.Default makes a builder that never sets this list produce an empty list instead of
     * null.
     */
    @Builder.Default
    private List<Long> selectedCfContextIds = new ArrayList<>();
    private boolean sortCF;
    private boolean showOnPanel;
    private boolean showOnHover;
    @Builder.Default
    private FieldType fieldType = FieldType.TEXT;

    @Getter(lazy = true)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private final Configuration configuration =
            ApplicationContextUtils.getConfigurationRepository()
                    .getConfiguration(configurationId)
                    .orElseThrow(() -> new MissingConfigurationException(configurationId));

    /**
     * True only for the USER type; the TEXT default and other types give false.
     */
    public boolean containsUser() {
        return fieldType == FieldType.USER;
    }

    /**
     * Triggers the lazy configuration lookup, so it can throw MissingConfigurationException.
     */
    public String getConfigurationName() {
        return getConfiguration().getName();
    }
}
