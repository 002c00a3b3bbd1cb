/*
 * Exported service that reads connection configurations from ConfigurationRepository and returns
 * them as ConnectionDTOs built by Mappers. Each public method first checks
 * LicenseUtils.isLicenseValid() and validates its argument. On an invalid license or a bad
 * argument it returns an empty list or null without querying. Otherwise the private do-methods
 * perform the repository lookup and the mapping.
 */
package com.raldefen.jira.plugins.admanager.api;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.raldefen.jira.plugins.admanager.api.dto.ConnectionDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = {@Inject})
@ExportAsService(ConnectionManager.class)
public class ConnectionManagerImpl implements ConnectionManager {

    private final ConfigurationRepository configurationRepository;

    @Override
    public List<ConnectionDTO> getConnections() {
        return LicenseUtils.isLicenseValid()
                ? doGetConnections()
                : Collections.emptyList();
    }

    @Override
    public ConnectionDTO getConnection(Integer id) {
        // A null id short-circuits here, before doGetConnection, whose int parameter could not
        // take a null Integer during unboxing.
        return LicenseUtils.isLicenseValid() && id != null
                ? doGetConnection(id)
                : null;
    }

    @Override
    public ConnectionDTO getConnection(String name) {
        // Null names and whitespace-only names such as "  " return null without reaching the
        // repository.
        return LicenseUtils.isLicenseValid() && StringUtils.isNotBlank(name)
                ? doGetConnection(name)
                : null;
    }

    private List<ConnectionDTO> doGetConnections() {
        return Mappers.toConnectionDTOS(configurationRepository.getConfigurations());
    }

    private ConnectionDTO doGetConnection(int id) {
        // An empty Optional from the repository becomes null, which is the not-found result the
        // interface documents.
        return configurationRepository.getConfiguration(id)
                .map(Mappers::toConnectionDTO)
                .orElse(null);
    }

    private ConnectionDTO doGetConnection(String name) {
        return configurationRepository.getConfiguration(name)
                .map(Mappers::toConnectionDTO)
                .orElse(null);
    }

}
