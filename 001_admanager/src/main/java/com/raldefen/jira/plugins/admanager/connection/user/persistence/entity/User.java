/*
 * Holds one user record: its numeric id, Jira user key, directory DN and configuration id. Related
 * data is fetched on demand rather than when the record is built. Attributes and configuration
 * come from repositories found through ApplicationContextUtils, and the Jira user comes from the
 * user manager. Records are created through the builder or the package-private all-args
 * constructor.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence.entity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;

/**
 * User attributes, configuration and the Jira user are loaded lazily on first access.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class User {
    private int id;
    private String userKey;
    private String userDn;
    private Integer configurationId;

    /**
     * Lombok moves this initializer into the getter, so it reads the id in effect at the first
     * call. Later changes to id do not refresh the list.
     */
    @Getter(lazy = true)
    private final List<UserAttribute> userAttributes =
            ApplicationContextUtils.getUserAttributeRepository().getAttributesByUser(id);

    /**
     * An empty Optional from the repository makes the first getter call throw
     * MissingConfigurationException with the configuration id.
     */
    @Getter(lazy = true)
    private final Configuration configuration =
            ApplicationContextUtils.getConfigurationRepository()
                    .getConfiguration(configurationId)
                    .orElseThrow(() -> new MissingConfigurationException(configurationId));

    /**
     * The lookup uses userKey as set at first access, and the result is then kept for later calls.
     */
    @Getter(lazy = true)
    private final ApplicationUser applicationUser =
            ComponentAccessor.getUserManager().getUserByKey(userKey);
}
