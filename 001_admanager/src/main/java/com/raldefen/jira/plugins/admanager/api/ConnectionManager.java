package com.raldefen.jira.plugins.admanager.api;

import com.raldefen.jira.plugins.admanager.api.dto.ConnectionDTO;

import java.util.List;

/**
 * Exported as a service by ConnectionManagerImpl, so its callers live outside this plugin and
 * unused warnings here are expected.
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public interface ConnectionManager {

    /**
     * Get list of all connections
     *
     * @return list of connections or empty list if no connections were found
     */
    List<ConnectionDTO> getConnections();

    /**
     * Fetch connection by its id
     *
     * @param id connection id
     * @return connection object or null if connection does not exist
     */
    ConnectionDTO getConnection(Integer id);

    /**
     * Fetch connection by its name.
     *
     * @param name connection name
     * @return connection object or null if connection does not exist
     */
    ConnectionDTO getConnection(String name);
}
