/*
 * Reads users' attributes from LDAP for one configuration and copies them onto the matching Jira
 * users.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;

import java.util.List;

public interface UsersSynchronizationService {
    SynchronizationResult synchronizeUsersAttributes(Configuration configuration);

    /**
     * Reads the users and their attributes only. Nothing is written to Jira.
     */
    List<SynchronizedUser> getLdapUsersAttributes(Configuration conf);
}
