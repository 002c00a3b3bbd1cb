/*
 * Declares one operation that checks a configuration's directory connection and reports the
 * outcome as a DTO.
 */
package com.raldefen.jira.plugins.admanager.connection;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.dto.ConnectionTestResultDTO;

public interface ConnectionService {
    ConnectionTestResultDTO testConnection(Configuration configuration);
}
