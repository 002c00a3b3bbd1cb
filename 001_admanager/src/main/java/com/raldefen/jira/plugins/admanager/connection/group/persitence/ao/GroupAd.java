/*
 * Active Objects entity for a stored group: it belongs to one Configuration, holds a name and a
 * distinguished name, and exposes its attribute rows through a one-to-many relation.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence.ao;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;

public interface GroupAd extends Entity {

    Configuration getConfiguration();

    void setConfiguration(Configuration configuration);

    /**
     * Indexed because lookups filter on group name together with configuration ID.
     */
    @Indexed
    String getGroupName();

    void setGroupName(String groupName);

    String getGroupDn();

    void setGroupDn(String groupDn);

    @OneToMany
    GroupAttributeAO[] getGroupAttributes();

}
