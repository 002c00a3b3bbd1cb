/*
 * Contract for keeping select custom field options in line with synchronized directory users: one
 * call updates options from a whole user list, the other disables options matching a single user's
 * values.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user.options;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.synchronization.user.SynchronizedUser;

import java.util.List;

public interface OptionsService {
    void disableCustomFieldsOptions(Configuration configuration, SynchronizedUser synchronisedLdapUser);

    void updateCustomFieldsOptions(Configuration configuration, List<SynchronizedUser> synchronisedLdapUsers);
}
