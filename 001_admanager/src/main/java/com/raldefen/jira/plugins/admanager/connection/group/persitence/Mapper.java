/*
 * Converts a stored GroupAd row into a Group entity, copying ID, name and DN and reading the
 * configuration ID from the linked Configuration, which must therefore be non-null.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence;

import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;

import lombok.experimental.UtilityClass;

@UtilityClass
class Mapper {

    Group mapToEntity(GroupAd ao) {
        return Group.builder()
                .id(ao.getID())
                .configurationId(ao.getConfiguration().getID())
                .groupName(ao.getGroupName())
                .groupDn(ao.getGroupDn())
                .build();
    }

}
