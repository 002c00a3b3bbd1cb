/*
 * Keeps stored AD connection configurations and their scheduled synchronizations in step, and
 * reads a Crowd LDAP directory's attributes into a DirectoryDataDTO for prefilling a new
 * connection. Deleting unschedules synchronizations before the row is removed; enabling and
 * disabling update the repository first and then read the configuration back before scheduling or
 * unscheduling it. Directory lookups return an empty Optional for a null id or a directory Crowd
 * cannot find.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.dto.DirectoryDataDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class ConfigurationService {

    private static final AdLogger log = AdLoggerFactory.getLogger(ConfigurationService.class);

    // Attribute keys of a Crowd LDAP (connector) directory
    private static final String LDAP_URL = "ldap.url";
    private static final String LDAP_USER_DN = "ldap.userdn";
    private static final String LDAP_PASSWORD = "ldap.password";
    private static final String LDAP_BASE_DN = "ldap.basedn";
    private static final String LDAP_USER_USERNAME = "ldap.user.username";
    private static final String LDAP_USER_FILTER = "ldap.user.filter";
    private static final String LDAP_REFERRAL = "ldap.referral";
    private static final String LDAP_GROUP_NAME = "ldap.group.name";
    private static final String LDAP_GROUP_FILTER = "ldap.group.filter";
    private static final String LDAP_GROUP_USERNAMES = "ldap.group.usernames";

    /**
     * Value a ticked form checkbox carries; used for followReferrals so the prefilled form shows
     * the box ticked.
     */
    private static final String CHECKBOX_ON = "on";

    /**
     * Imported from the host application through the Spring scanner rather than provided by this
     * plugin.
     */
    @ComponentImport
    private final CrowdDirectoryService crowdDirectoryService;
    private final ConfigurationRepository configurationRepository;
    private final SynchronizationManager synchronizationManager;

    /**
     * An unknown id is a no-op; the configuration is loaded first so it can still be unscheduled
     * and named in the log after its row is gone.
     */
    public void deleteConfiguration(int configurationId) {
        configurationRepository.getConfiguration(configurationId).ifPresent(configuration -> {
            synchronizationManager.unScheduleSynchronizations(configuration);
            configurationRepository.deleteConfiguration(configurationId);
            log.info("Connection {} (id={}) deleted", configuration.getName(), configurationId);
        });
    }

    /**
     * The repository update runs even for an unknown id; scheduling happens only when the
     * configuration can be read back afterwards.
     */
    public void enableConfiguration(int configurationId) {
        configurationRepository.enableConfiguration(configurationId);
        configurationRepository.getConfiguration(configurationId).ifPresent(synchronizationManager::scheduleSynchronizations);
        log.info("Connection id={} enabled", configurationId);
    }

    /**
     * Same order as enabling: persist the state first, then unschedule only if the configuration
     * can be read back.
     */
    public void disableConfiguration(int configurationId) {
        configurationRepository.disableConfiguration(configurationId);
        configurationRepository.getConfiguration(configurationId).ifPresent(synchronizationManager::unScheduleSynchronizations);
        log.info("Connection id={} disabled", configurationId);
    }

    /**
     * A null id returns empty without a lookup; a null result from Crowd returns empty and logs a
     * warning.
     */
    public Optional<DirectoryDataDTO> getDirectoryData(Long directoryId) {
        if (directoryId == null) {
            return Optional.empty();
        }
        Optional<Directory> directory = Optional.ofNullable(crowdDirectoryService.findDirectoryById(directoryId));
        if (!directory.isPresent()) {
            log.warn("User directory with id={} not found", directoryId);
        }
        return directory.map(ConfigurationService::toDirectoryData);
    }

    private static DirectoryDataDTO toDirectoryData(Directory directory) {
        Map<String, String> attributes = Optional.ofNullable(directory.getAttributes()).orElse(Collections.emptyMap());
        return DirectoryDataDTO.builder()
                .name(directory.getName())
                .url(StringUtils.removeEnd(attributes.get(LDAP_URL), "/"))
                .userDn(attributes.get(LDAP_USER_DN))
                .password(attributes.get(LDAP_PASSWORD))
                .baseDn(attributes.get(LDAP_BASE_DN))
                .userSynchLogin(attributes.get(LDAP_USER_USERNAME))
                .userFilter(attributes.get(LDAP_USER_FILTER))
                .followReferrals(Boolean.parseBoolean(attributes.get(LDAP_REFERRAL)) ? CHECKBOX_ON : null)
                .groupAttributeName(attributes.get(LDAP_GROUP_NAME))
                .groupFilter(attributes.get(LDAP_GROUP_FILTER))
                .memberAttributeName(attributes.get(LDAP_GROUP_USERNAMES))
                .build();
    }
}
