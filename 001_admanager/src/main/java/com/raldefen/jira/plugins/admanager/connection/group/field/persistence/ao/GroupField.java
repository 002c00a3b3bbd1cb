/*
 * Active Objects entity for one group field mapping under a configuration: it pairs a nameInAd
 * with a nameInJira and carries a user-reference flag. Both names are indexed for the
 * per-configuration lookups.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

public interface GroupField extends Entity {
    Configuration getConfiguration();
    void setConfiguration(Configuration configuration);

    @Indexed
    String getNameInAd();
    void setNameInAd(String nameInAd);

    @Indexed
    String getNameInJira();
    void setNameInJira(String nameInJira);

    /**
     * The mapper copies this flag into the plain entity's containsUser.
     */
    boolean isUserReference();
    void setUserReference(boolean userReference);
}
