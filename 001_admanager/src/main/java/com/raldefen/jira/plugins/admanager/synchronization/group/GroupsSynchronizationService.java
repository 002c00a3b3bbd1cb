/*
 * Contract for synchronizing the LDAP groups of one connection configuration, reporting success or
 * failure as a SynchronizationResult.
 */
package com.raldefen.jira.plugins.admanager.synchronization.group;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;

public interface GroupsSynchronizationService {

    SynchronizationResult synchronizeGroupsAttributes(Configuration configuration);
}
